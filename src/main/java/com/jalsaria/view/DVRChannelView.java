package com.jalsaria.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaria.utils.interfaces.IScaleViewListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One channel cell of the DVR live view: its ChannelView filling the cell, the title at the top and,
 * unless hidden, the time of the last frame at the bottom, refreshed every second.
 */
public class DVRChannelView extends RelativeLayout
{
	private final TextView title;
	private final TextView time;
	private ChannelView channelView;
	private final Runnable showTime = new Runnable()
	{
		@Override
		public void run()
		{
			if (channelView != null && channelView.getLastFrameTime() > 0)
				time.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(channelView
						.getLastFrameTime())));
			postDelayed(this, 1000);
		}
	};

	public DVRChannelView(Context context)
	{
		super(context);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		time = new TextView(context);
		time.setTextColor(Color.WHITE);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_RIGHT);
		addView(time, params);
	}

	public void setTitleText(String title)
	{
		this.title.setText(title);
	}

	/** Puts the view under the title and time. */
	public void setChannelView(ChannelView view)
	{
		channelView = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnScaleListener(IScaleViewListener listener)
	{
		channelView.setOnScaleListener(listener);
	}

	public void hideTime(boolean bHide)
	{
		time.setVisibility(bHide ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		post(showTime);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		removeCallbacks(showTime);
		super.onDetachedFromWindow();
	}
}
