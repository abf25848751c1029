package com.jalsaria.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A DVR's login reply: its channels and what it supports. The reply is "key=value" lines (see
 * DVRHttpCmder); a missing or unreadable number counts as 0, a missing title as "".
 */
public class DVRLogin
{
	private final Map<String, String> values = new ConcurrentHashMap<String, String>();

	/** Takes the "key=value" lines of a reply; a key given again replaces the old value. */
	public void parse(String text)
	{
		for (String line : text.split("\n"))
		{
			int eq = line.indexOf('=');
			if (eq > 0)
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	}

	private int number(String key)
	{
		try
		{
			return Integer.parseInt(values.get(key));
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	public int getChannelNum()
	{
		return number("channels");
	}

	/** channel: 1-based. */
	public String getChannelTitle(int channel)
	{
		String title = values.get("title." + channel);
		return title == null ? "" : title;
	}

	/** channel: 1-based; 0 means no dome protocol. */
	public int getChannelDomeProtocol(int channel)
	{
		return number("dome." + channel);
	}

	/** channel: 1-based. */
	public boolean isIPCamChannel(int channel)
	{
		return number("ipcam." + channel) == 1;
	}

	public int getNumOfIPCam()
	{
		int count = 0;
		for (int channel = 1; channel <= getChannelNum(); channel++)
			if (isIPCamChannel(channel))
				count++;
		return count;
	}

	public int getModelID()
	{
		return number("model");
	}

	public int getThreadID()
	{
		return number("thread");
	}

	public boolean isSupportDS()
	{
		return number("dualstream") == 1;
	}

	public boolean isSupportSwitchStreamType()
	{
		return number("switchstream") == 1;
	}

	public boolean isSupportRealEventFilter()
	{
		return number("realeventfilter") == 1;
	}
}
