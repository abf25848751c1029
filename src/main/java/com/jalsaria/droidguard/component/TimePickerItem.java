package com.jalsaria.droidguard.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A number wheel with plus and minus buttons.
 */
public class TimePickerItem extends LinearLayout
{
	public TimePickerItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setLimit(int limit)
	{
	}

	public void setCurrentValue(int value)
	{
	}

	public int getValue()
	{
		return 0;
	}
}
