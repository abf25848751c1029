package com.jalsaria.system;

import android.util.Log;

import com.valleno.equip.BuildConfig;

/**
 * App-wide debug log. Each message carries a category bit (1 general, 4 files, 8 life cycle,
 * 16 errors, 32 layout, 64 streaming, 256 notification); only categories in the mask are logged,
 * and nothing is logged in a release build.
 */
public class DebugMessage
{
	private static final String TAG = "DroidGuard";
	private static DebugMessage instance = null;
	private int mask = 0xFFFF;

	private DebugMessage()
	{
	}

	public static synchronized DebugMessage getInstance()
	{
		if (instance == null)
			instance = new DebugMessage();
		return instance;
	}

	public void debug(String message, int category)
	{
		if (BuildConfig.DEBUG && (mask & category) != 0)
			Log.d(TAG, message);
	}
}
