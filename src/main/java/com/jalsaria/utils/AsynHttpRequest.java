package com.jalsaria.utils;

import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one HTTP request on its own thread and reports the result to its callback.
 */
public class AsynHttpRequest extends Thread
{
	private IHttpRequestCallback callback;

	public AsynHttpRequest(IHttpRequestCallback callback)
	{
		this.callback = callback;
	}

	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpGet request)
	{
	}

	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpGet request, CookieStore cookieStore)
	{
	}

	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpGet request, int type, CookieStore cookieStore)
	{
	}

	public void cancelCallback()
	{
		callback = null;
	}

	public void stopRequest()
	{
	}
}
