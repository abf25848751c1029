package com.jalsaria.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One recorded event of a DVR: its type ('M' motion, 'A' alarm, 'L' video loss), its channel (from
 * 1) and its time in seconds, shown in UTC like the playback selector.
 */
public class EventInfo
{
	private final char type;
	private final int channel;
	private final long time;

	public EventInfo(char type, int channel, long time)
	{
		this.type = type;
		this.channel = channel;
		this.time = time;
	}

	public char getType()
	{
		return type;
	}

	public int getCH()
	{
		return channel;
	}

	public long getTime()
	{
		return time;
	}

	public String getDisplayDate()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time * 1000));
	}
}
