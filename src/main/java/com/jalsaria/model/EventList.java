package com.jalsaria.model;

import java.util.ArrayList;

/**
 * A page of a DVR's events, with the filter applied on the phone.
 */
public class EventList
{
	private final ArrayList<EventInfo> page;
	private ArrayList<EventInfo> events;
	private EventFilterCondition condition;

	public EventList(ArrayList<EventInfo> page)
	{
		this.page = page;
		events = page;
	}

	/** The page's events that passed the last runFilter, or all of them before one. */
	public ArrayList<EventInfo> getEvents()
	{
		return events;
	}

	/** null: no filter. It takes effect at the next runFilter. */
	public void setFilterCondition(EventFilterCondition condition)
	{
		this.condition = condition;
	}

	public void runFilter()
	{
		events = new ArrayList<EventInfo>();
		for (EventInfo event : page)
			if (condition == null || condition.matches(event))
				events.add(event);
	}
}
