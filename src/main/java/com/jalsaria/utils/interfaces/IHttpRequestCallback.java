package com.jalsaria.utils.interfaces;

import org.apache.http.client.CookieStore;

/**
 * Results of an AsynHttpRequest; type is the request type the caller gave it.
 */
public interface IHttpRequestCallback
{
	public void onSuccess(int type, String result);

	public void onFailed(int type, int resultCode);

	public void onGetCookieStore(CookieStore cookie);

	public void needToGetCompany();
}
