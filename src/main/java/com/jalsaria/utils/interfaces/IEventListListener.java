package com.jalsaria.utils.interfaces;

import com.jalsaria.model.EventList;

/**
 * Results of event list requests: the first list, a new page or filtered list, or a failure
 * (error 2: no event).
 */
public interface IEventListListener
{
	public void onGetEventList(EventList list);

	public void onGetUpdateEventList(EventList list);

	public void onGetEventListFailed(int error);
}
