package com.jalsaria.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaria.utils.interfaces.IScaleViewListener;

/**
 * One channel cell of the DVR live view: its ChannelView filling the cell, with the title at the top
 * and, unless hidden, the time that the ChannelView draws.
 */
public class DVRChannelView extends RelativeLayout
{
	private final TextView title;
	private ChannelView channelView;

	public DVRChannelView(Context context)
	{
		super(context);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitleText(String title)
	{
		this.title.setText(title);
	}

	/** Puts the view under the title; a tap on it is a click on this cell while the cell is clickable. */
	public void setChannelView(ChannelView view)
	{
		channelView = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isClickable())
					performClick();
			}
		});
	}

	public void setOnScaleListener(IScaleViewListener listener)
	{
		channelView.setOnScaleListener(listener);
	}

	public void hideTime(boolean bHide)
	{
		channelView.setShowTime(!bHide);
	}
}
