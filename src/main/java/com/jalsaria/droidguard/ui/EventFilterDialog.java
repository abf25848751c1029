package com.jalsaria.droidguard.ui;

import com.jalsaria.droidguard.interfaces.IEventFilterActionListener;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.utils.DVRHttpCmder;

/**
 * Lets the user filter the event list by channel, time range and type.
 */
public class EventFilterDialog
{
	public EventFilterDialog(DVRLiveActivity activity, DVRHttpCmder cmder, long start, long end)
	{
	}

	public void setCondition(EventFilterCondition condition)
	{
	}

	public void setListener(IEventFilterActionListener listener)
	{
	}

	public void showDialog()
	{
	}
}
