package com.jalsaria.model;

/**
 * What the player knows of an IP camera: its address, account, stream and PTZ support. The ONVIF
 * login gives the stream URI and codec; the CGI login gives "Group.Key=value" lines
 * (Properties.PTZ.PTZ, Network.RTSP.Port, Brand.ProdNbr), from which the stream URI is
 * rtsp://address:rtspPort/.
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
	private int rtspPort = 554;
	private String prodNbr;

	public void SetConnectByOnvif(boolean bOnvif)
	{
		bConnectByOnvif = bOnvif;
	}

	public boolean isConnectByOnvif()
	{
		return bConnectByOnvif;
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

	/** The stream to play: the one the login gave, else the camera's RTSP port at its address. */
	public String getStreamUri()
	{
		return streamUri != null ? streamUri : "rtsp://" + netAddr + ":" + rtspPort + "/";
	}

	/** 0 MJPEG, 1 MPEG4, 2 H264, as ChannelView.getCodecType. */
	public int getCodec()
	{
		return codec;
	}

	/**
	 * Reads the CGI login reply, one "Group.Key=value" per line; keys it doesn't know are skipped.
	 */
	public void setInfoByLoginResult(String result)
	{
		for (String line : result.split("\r?\n"))
		{
			int eq = line.indexOf('=');
			if (eq < 0)
				continue;
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (key.equals("Properties.PTZ.PTZ"))
				bSupportPTZ = value.equalsIgnoreCase("yes");
			else if (key.equals("Network.RTSP.Port"))
				rtspPort = Integer.parseInt(value);
			else if (key.equals("Brand.ProdNbr"))
				prodNbr = value;
		}
	}

	public String getProdNbr()
	{
		return prodNbr;
	}

	public void setNetAddr(String addr)
	{
		netAddr = addr;
	}

	public String getNetAddr()
	{
		return netAddr;
	}

	public void setNetPort(int port)
	{
		netPort = port;
	}

	public int getNetPort()
	{
		return netPort;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getUsername()
	{
		return username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}
}
