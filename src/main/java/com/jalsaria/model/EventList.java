package com.jalsaria.model;

import java.util.ArrayList;

/**
 * A page of a DVR's events, with the filter applied on the phone.
 */
public class EventList
{
	private ArrayList<EventInfo> events = new ArrayList<EventInfo>();

	public ArrayList<EventInfo> getEvents()
	{
		return events;
	}

	public void setFilterCondition(EventFilterCondition condition)
	{
	}

	public void runFilter()
	{
	}
}
