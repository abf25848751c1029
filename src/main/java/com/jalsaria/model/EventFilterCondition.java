package com.jalsaria.model;

/**
 * What the event filter keeps: a channel (from 1; 0 any), a time range in seconds, both ends
 * included (end 0: any time), and an event type ('M', 'A' or 'L'; 0 any).
 */
public class EventFilterCondition
{
	private final int channel;
	private final long startTime;
	private final long endTime;
	private final char type;

	public EventFilterCondition(int channel, long startTime, long endTime, char type)
	{
		this.channel = channel;
		this.startTime = startTime;
		this.endTime = endTime;
		this.type = type;
	}

	public int getChannel()
	{
		return channel;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public char getType()
	{
		return type;
	}

	/** Whether the event passes every part that is set. */
	public boolean matches(EventInfo event)
	{
		return (channel == 0 || event.getCH() == channel)
				&& (endTime == 0 || event.getTime() >= startTime && event.getTime() <= endTime)
				&& (type == 0 || event.getType() == type);
	}
}
