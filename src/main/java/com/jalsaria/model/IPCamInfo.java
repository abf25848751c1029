package com.jalsaria.model;

/**
 * What the player knows of an IP camera: its address, account, stream and PTZ support.
 */
public class IPCamInfo
{
	private boolean bConnectByOnvif = false;
	private boolean bSupportPTZ = false;
	private String streamUri;
	private int codec;
	private String netAddr;
	private int netPort;
	private String username;
	private String password;

	public void SetConnectByOnvif(boolean bOnvif)
	{
		bConnectByOnvif = bOnvif;
	}

	public void SetSupportPTZ(boolean bPTZ)
	{
		bSupportPTZ = bPTZ;
	}

	public boolean isSupportPTZ()
	{
		return bSupportPTZ;
	}

	public void SetStreamUri(String uri, int codec)
	{
		this.streamUri = uri;
		this.codec = codec;
	}

	public void setInfoByLoginResult(String result)
	{
	}

	public void setNetAddr(String addr)
	{
		netAddr = addr;
	}

	public void setNetPort(int port)
	{
		netPort = port;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
