package com.jalsaria.utils;

import java.util.ArrayList;

/**
 * Searches the LAN for devices and sends network settings to one of them.
 */
public class DeviceSearchThread extends Thread
{
	public interface IDeviceSearchListener
	{
		public void onGetResult(ArrayList<OneDevice> devices);
	}

	/**
	 * One device's answer to the search.
	 */
	public class OneDevice
	{
		public String model;
		public String proj;
		public String name;
		public String ip;
		public String port;
		public String netmask;
		public String gateway;
		public String dns;
		public String mac;
		public String dev;
	}

	private IDeviceSearchListener listener;

	public void setDeviceSearchListener(IDeviceSearchListener listener)
	{
		this.listener = listener;
	}

	public void cancelSearch()
	{
	}

	public void setSetting(String command)
	{
	}

	public static boolean checkIfValidIP(String ip)
	{
		return false;
	}
}
