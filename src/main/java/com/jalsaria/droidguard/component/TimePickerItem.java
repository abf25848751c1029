/*
 * A two-digit counter view whose plus and minus buttons step a value that wraps within 0 to
 * limit-1. setLimit must come before any setCurrentValue, and the view must already be inflated,
 * since setCurrentValue writes to time_num.
 */
package com.jalsaria.droidguard.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.droidguard.ui.R;

import java.util.Locale;

/**
 * A number wheel with plus and minus buttons (the time_picker_item layout): its values run from 0
 * to the limit less one and wrap around.
 */
public class TimePickerItem extends LinearLayout
{
	private int limit;
	private int value;
	private TextView numText;

	public TimePickerItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		numText = (TextView) findViewById(R.id.time_num);
		findViewById(R.id.time_plus).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCurrentValue(value + 1);
			}
		});
		findViewById(R.id.time_minus).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Adding limit-1 instead of subtracting 1 keeps the number non-negative before the
				// remainder, so with limit 60 a value of 0 steps to 59 rather than -1.
				setCurrentValue(value - 1 + limit);
			}
		});
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public void setCurrentValue(int value)
	{
		// The remainder wraps forward: with limit 24, 23 plus one gives 0; %02d then shows 7 as
		// 07.
		this.value = value % limit;
		numText.setText(String.format(Locale.US, "%02d", this.value));
	}

	public int getValue()
	{
		return value;
	}
}
