package com.jalsaria.utils.ipcam;

import com.jalsaria.utils.interfaces.IHttpRequestCallback;

/**
 * Logs in to an IP camera by ONVIF and finds its stream.
 */
public class OnvifUtility
{
	private IHttpRequestCallback callback;

	public OnvifUtility(IHttpRequestCallback callback)
	{
		this.callback = callback;
	}

	public void setIsCustomizeHoneyWell(boolean bCustomize)
	{
	}

	public void SetHostInfo(String username, String password, String address, int port)
	{
	}

	public void Login()
	{
	}

	public boolean isSupportPTZ()
	{
		return false;
	}

	public int GetCurrentStreamCodec()
	{
		return 0;
	}

	public long GetTimeZoneOffset()
	{
		return 0;
	}
}
