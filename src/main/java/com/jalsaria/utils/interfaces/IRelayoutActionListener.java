package com.jalsaria.utils.interfaces;

/**
 * Result of setting one relay output.
 */
public interface IRelayoutActionListener
{
	public void onSetRelayoutSuccess();

	public void onSetRelayoutFailed();
}
