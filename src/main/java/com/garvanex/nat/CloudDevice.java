package com.garvanex.nat;

/**
 * One entry of the cloud account's list.
 */
public class CloudDevice
{
	private String id;
	private String name;

	public CloudDevice(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
