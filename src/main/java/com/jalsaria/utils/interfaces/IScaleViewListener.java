package com.jalsaria.utils.interfaces;

/**
 * Told when a pinch zoom on a channel starts and ends.
 */
public interface IScaleViewListener
{
	public void onScaleStart();

	public void onScaleEnd();
}
