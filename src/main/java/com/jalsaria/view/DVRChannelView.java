package com.jalsaria.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.jalsaria.utils.interfaces.IScaleViewListener;

/**
 * One channel cell of the DVR live view: its ChannelView, title and time.
 */
public class DVRChannelView extends RelativeLayout
{
	public DVRChannelView(Context context)
	{
		super(context);
	}

	public void setTitleText(String title)
	{
	}

	public void setChannelView(ChannelView view)
	{
	}

	public void setOnScaleListener(IScaleViewListener listener)
	{
	}

	public void hideTime(boolean bHide)
	{
	}
}
