package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the push registration library, which is not served: there is no push service
 * here, so a device is never registered and its registration id is always empty.
 */
public final class GCMRegistrar
{
	private GCMRegistrar()
	{
	}

	public static void checkDevice(Context context)
	{
	}

	public static void checkManifest(Context context)
	{
	}

	public static void register(Context context, String... senderIds)
	{
	}

	public static void unregister(Context context)
	{
	}

	public static String getRegistrationId(Context context)
	{
		return "";
	}
}
