package com.jalsaria.droidguard.interfaces;

import com.jalsaria.model.EventFilterCondition;

/**
 * The buttons of the event filter dialog.
 */
public interface IEventFilterActionListener
{
	public void onClickCancel();

	public void onClickApply(EventFilterCondition condition);
}
