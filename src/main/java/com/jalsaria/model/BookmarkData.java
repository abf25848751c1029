/*
 * Holds one saved device entry, keyed by a row id: name, device type, address, port, credentials,
 * dual-stream flag and notification flag. It is Serializable so it can be passed whole. The int
 * constants give the codes for the type and flag fields, and the string arrays turn those codes
 * into labels by index, which printBookmark relies on. Values are stored as given; only
 * getDeviceType maps the unknown code (-1) to DVR.
 */
package com.jalsaria.model;

import com.jalsaria.system.DebugMessage;

import java.io.Serializable;

public class BookmarkData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int DEVICE_TYPE_DVR = 0;
	
	public static final int DEVICE_TYPE_IPCAM = 1;
	
	public static final int DEVICE_TYPE_VSS = 2;

	public static final int QUICK_CONNECT = 999;
	
	public static final int DEVICE_AVX_CLOUD = 9;
	
	public static final int DUEL_STREAM_ON = 0;

	public static final int DUEL_STREAM_OFF = 1;
	
	public static final int NOTIFICATION_OFF = 0;

	public static final int NOTIFICATION_ON = 1;

	/**
	 * Indexed by device type code: 0 gives "DVR/NVR" and 1 gives "IPCAM".
	 */
	public static final String[] DeviceTypeNames =
	{ "DVR/NVR", "IPCAM"};
	
	public static final String[] DeviceTypeNamesForVSS =
	{ "VSS", "IPCAM"};

	/**
	 * Indexed by the dualStream value, so DUEL_STREAM_ON (0) gives "ON" and DUEL_STREAM_OFF (1)
	 * gives "OFF".
	 */
	public static final String[] DualStreamOptions =
	{ "ON", "OFF"};

	public static final int DEVICE_TYPE_UNKNOWN = -1;
	private int deviceType;

	public static final String BOOKMARK_SERIAL = "serializeBookmark";
	

	private long rid;
	private String name;

	private String address;

	private int port;

	private String username;

	private String password;
	
	private int dualStream;
	
	private int isNotification;

	public BookmarkData(int rid, String name, int devType, String addr, int port, String user, String pwd, int dualStream, int isNotification)
	{
		this.rid = rid;
		this.name = name;
		this.deviceType = devType;
		this.address = addr;
		this.port = port;
		this.username = user;
		this.password = pwd;
		this.dualStream = dualStream;
		this.isNotification = isNotification;
	}

	/**
	 * Field-by-field copy. The String fields share the same immutable objects, so calling setters
	 * on one copy does not change the other.
	 */
	public BookmarkData(BookmarkData data)
	{
		this.rid = data.rid;
		this.name = data.name;
		this.deviceType = data.deviceType;
		this.address = data.address;
		this.port = data.port;
		this.username = data.username;
		this.password = data.password;
		this.dualStream = data.dualStream;
		this.isNotification = data.isNotification;
	}

	/**
	 * Sets only the row id. Other fields keep Java defaults (null strings, 0 ints, so the device
	 * type reads as DVR) until setters fill them, as BookmarkHelper does.
	 */
	public BookmarkData(long rID)
	{
		this.rid = rID;
	}

	public void printBookmark()
	{

		StringBuffer printString = new StringBuffer();
		printString.append("Row           = " + this.rid);
		printString.append("\nNAME        = " + this.name);
		printString.append("\nDEVICE_TYPE = " + DeviceTypeNames[this.deviceType]);
		printString.append("\nADDRESS     = " + this.address);
		printString.append("\nPORT        = " + this.port);
		printString.append("\nUSERNAME    = " + this.username);
		// The password is masked in the debug output rather than printed.
		printString.append("\nPASSWORD    = ****");
		printString.append("\nDUALSTREAM  = " + DualStreamOptions[this.dualStream]);
		printString.append("\nNOTIFICATION    = " + this.isNotification);

		DebugMessage.getInstance().debug(printString.toString(), 1);
	}

	public void setRID(long rid)
	{
		DebugMessage.getInstance().debug("RID is " + rid, 1);
		this.rid = rid;
	}

	public long getRID()
	{
		return rid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getDeviceType()
	{
		// An unknown type (-1) is reported as DVR (0); any other stored value, e.g. 1 for IPCAM,
		// is returned unchanged.
		return deviceType == DEVICE_TYPE_UNKNOWN ? DEVICE_TYPE_DVR : deviceType;
	}

	public void setDeviceType(int deviceType)
	{
		this.deviceType = deviceType;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public int getDualStream()
	{
		return dualStream;
	}

	public void setDualStream(int dualStream)
	{
		this.dualStream = dualStream;
	}

	public int getNotification()
	{
		return isNotification;
	}

	public void setNotification(int isNotification)
	{
		this.isNotification = isNotification;
	}

}
