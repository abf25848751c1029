package com.jalsaria.constants;

import org.apache.http.client.CookieStore;

import java.util.HashMap;

/**
 * Holds the application object for code that has no Context, and the HTTP cookie store of each
 * connected site, keyed by the site index.
 */
public class GlobalSetting
{
	private static GlobalSetting instance = null;
	private MyApp appSetting = null;
	private HashMap<Integer, CookieStore> cookieStores = new HashMap<Integer, CookieStore>();

	public static synchronized GlobalSetting getInstance()
	{
		if (instance == null)
			instance = new GlobalSetting();
		return instance;
	}

	public MyApp getAppSetting()
	{
		return appSetting;
	}

	public void setAppSetting(MyApp appSetting)
	{
		this.appSetting = appSetting;
	}

	public synchronized CookieStore getCookieStore(int siteIndex)
	{
		return cookieStores.get(siteIndex);
	}

	public synchronized void setCookieStore(int siteIndex, CookieStore cookieStore)
	{
		cookieStores.put(siteIndex, cookieStore);
	}
}
