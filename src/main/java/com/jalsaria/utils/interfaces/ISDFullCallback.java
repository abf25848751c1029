package com.jalsaria.utils.interfaces;

/**
 * Told when a recording stops because the storage is full.
 */
public interface ISDFullCallback
{
	public void onSDCardFull();
}
