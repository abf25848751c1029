package com.jalsaria.utils.interfaces;

/**
 * Receives the recorded time range (in seconds) that the event filter offers.
 */
public interface IEventFilterListener
{
	public void onGetPBTime(long start, long end);
}
