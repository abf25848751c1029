package com.jalsaria.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Searches the LAN for devices and sends network settings to one of them.
 *
 * Wire format: UDP datagrams of UTF-8 text, fields separated by commas.
 * <pre>
 * search request   "JalsaRia,01"                       to the search address and port
 * device answer    "JalsaRia,02,model,proj,name,ip,port,netmask,gateway,dns,mac,dev"
 *                                                      from each device, to the request's sender
 * settings command "JalsaRia,03,model,proj,name,ip,port,netmask,gateway,dns,mac,dev,dhcp|static"
 *                                                      to the search address and port; the device
 *                                                      whose mac matches applies it, no answer
 * </pre>
 * The search address is the LAN broadcast 255.255.255.255 and the port 8600; the system properties
 * "devicesearch.address" and "devicesearch.port" replace them (tests and runs point them at
 * 127.0.0.1). Answers are collected for SEARCH_TIME ms, then the listener gets them all.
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

	private static final int SEARCH_TIME = 1000;

	private IDeviceSearchListener listener;
	private volatile boolean cancelled = false;
	private volatile DatagramSocket socket;

	public void setDeviceSearchListener(IDeviceSearchListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		ArrayList<OneDevice> devices = new ArrayList<OneDevice>();
		try (DatagramSocket s = new DatagramSocket())
		{
			socket = s;
			if (cancelled)
				return;
			send(s, "JalsaRia,01");
			long end = System.currentTimeMillis() + SEARCH_TIME;
			byte[] buf = new byte[1500];
			while (true)
			{
				int left = (int) (end - System.currentTimeMillis());
				if (left <= 0)
					break;
				s.setSoTimeout(left);
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try
				{
					s.receive(packet);
				}
				catch (SocketTimeoutException e)
				{
					break;
				}
				String[] f = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().split(",", -1);
				if (f.length < 12 || !f[0].equals("JalsaRia") || !f[1].equals("02"))
					continue;
				OneDevice d = new OneDevice();
				d.model = f[2];
				d.proj = f[3];
				d.name = f[4];
				d.ip = f[5];
				d.port = f[6];
				d.netmask = f[7];
				d.gateway = f[8];
				d.dns = f[9];
				d.mac = f[10];
				d.dev = f[11];
				devices.add(d);
			}
		}
		catch (IOException e)
		{
			// Closed by cancelSearch, or no network: the devices found so far are the result.
		}
		if (!cancelled && listener != null)
			listener.onGetResult(devices);
	}

	/** Stops the search; the listener is not called after this. */
	public void cancelSearch()
	{
		cancelled = true;
		DatagramSocket s = socket;
		if (s != null)
			s.close();
	}

	/** Sends a settings command ("JalsaRia,03,...") to the search address on a thread of its own. */
	public void setSetting(final String command)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try (DatagramSocket s = new DatagramSocket())
				{
					send(s, command);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static void send(DatagramSocket s, String text) throws IOException
	{
		InetAddress address = InetAddress.getByName(System.getProperty("devicesearch.address", "255.255.255.255"));
		int port = Integer.parseInt(System.getProperty("devicesearch.port", "8600"));
		s.setBroadcast(true);
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		s.send(new DatagramPacket(data, data.length, address, port));
	}

	/** True for a dotted quad of four numbers 0-255, such as "192.168.1.10". */
	public static boolean checkIfValidIP(String ip)
	{
		if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return false;
		for (String part : ip.split("\\."))
		{
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}
}
