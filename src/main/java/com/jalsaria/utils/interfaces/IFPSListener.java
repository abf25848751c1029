package com.jalsaria.utils.interfaces;

/**
 * Told when a channel's frame rate is too low for its stream, so the bandwidth should drop.
 */
public interface IFPSListener
{
	public void onNeedToSetBandWidthLow();
}
