package com.jalsaria.utils.interfaces;

/**
 * Result of storing a configuration menu's values on a DVR.
 */
public interface IMenuConfigListener
{
	public void onSetMenuConfigSuccess();

	public void onSetMenuConfigFailed();
}
