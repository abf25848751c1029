/*
 * Broadcast receiver that passes only screen-off broadcasts on to one optional listener; other
 * actions, and any broadcast before setListener, are ignored.
 */
package com.jalsaria.droidguard.interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the screen goes off.
 */
public class ScreenSaveReceiver extends BroadcastReceiver
{
	public interface IScreenSaveListener
	{
		public void onScreenOff();
	}

	private IScreenSaveListener listener;

	public void setListener(IScreenSaveListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && listener != null)
			listener.onScreenOff();
	}
}
