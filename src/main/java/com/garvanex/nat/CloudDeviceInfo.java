package com.garvanex.nat;

/**
 * Where a cloud device is reached: its host and port, and its relay session and origin.
 */
public class CloudDeviceInfo
{
	private String host;
	private String port;
	private String relaySession;
	private String relayOrigin;

	public CloudDeviceInfo(String host, String port, String relaySession, String relayOrigin)
	{
		this.host = host;
		this.port = port;
		this.relaySession = relaySession;
		this.relayOrigin = relayOrigin;
	}

	public String getHost()
	{
		return host;
	}

	public String getPort()
	{
		return port;
	}

	public String getRelaySession()
	{
		return relaySession;
	}

	public String getRelayOrigin()
	{
		return relayOrigin;
	}
}
