package com.garvanex.nat;

/**
 * One entry of the cloud account's list.
 */
public class CloudDevice
{
	private String id;
	private String name;

	public String getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
