package com.jalsaria.model;

/**
 * A DVR's login reply: its channels and what it supports.
 */
public class DVRLogin
{
	public int getChannelNum()
	{
		return 0;
	}

	public String getChannelTitle(int channel)
	{
		return "";
	}

	public int getChannelDomeProtocol(int channel)
	{
		return 0;
	}

	public boolean isIPCamChannel(int channel)
	{
		return false;
	}

	public int getNumOfIPCam()
	{
		return 0;
	}

	public int getModelID()
	{
		return 0;
	}

	public int getThreadID()
	{
		return 0;
	}

	public boolean isSupportDS()
	{
		return false;
	}

	public boolean isSupportSwitchStreamType()
	{
		return false;
	}

	public boolean isSupportRealEventFilter()
	{
		return false;
	}
}
