package com.jalsaria.utils;

import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP request on its own thread and reports the result to its callback.
 * The connection goes to the given host (address and port) whatever host the request's URI names;
 * the credentials, when given, answer the server's basic-auth challenge. HTTP 200 reports
 * onSuccess(type, body), another status onFailed(type, status), any error of the request (a silent
 * device too: no connection or no answer within TIMEOUT) onFailed(type, -1).
 */
public class AsynHttpRequest extends Thread
{
	/** Milliseconds to connect, and to wait for each part of the answer. */
	private static final int TIMEOUT = 5000;

	private volatile IHttpRequestCallback callback;
	private HttpHost host;
	private UsernamePasswordCredentials credentials;
	private HttpGet request;
	private int type;
	private CookieStore cookieStore;

	public AsynHttpRequest(IHttpRequestCallback callback)
	{
		this.callback = callback;
	}

	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpGet request)
	{
		initWithArgs(host, credentials, request, 0, null);
	}

	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpGet request, CookieStore cookieStore)
	{
		initWithArgs(host, credentials, request, 0, cookieStore);
	}

	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpGet request, int type, CookieStore cookieStore)
	{
		this.host = host;
		this.credentials = credentials;
		this.request = request;
		this.type = type;
		this.cookieStore = cookieStore;
	}

	@Override
	public void run()
	{
		HttpClientBuilder builder = plainHttpClient().setDefaultRequestConfig(
				RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
		if (credentials != null)
		{
			BasicCredentialsProvider provider = new BasicCredentialsProvider();
			provider.setCredentials(AuthScope.ANY, credentials);
			builder.setDefaultCredentialsProvider(provider);
		}
		if (cookieStore != null)
			builder.setDefaultCookieStore(cookieStore);
		int status = -1;
		String body = null;
		try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(host, request))
		{
			status = response.getStatusLine().getStatusCode();
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		catch (IOException | RuntimeException e)
		{
			status = -1;
		}
		IHttpRequestCallback cb = callback;
		if (cb == null)
			return;
		if (cookieStore != null)
			cb.onGetCookieStore(cookieStore);
		if (status == 200)
			cb.onSuccess(type, body);
		else
			cb.onFailed(type, status);
	}

	/**
	 * A client for plain HTTP only: the devices speak http, and the default https factory clashes
	 * with the old org.apache.http.conn.ssl classes that Android's framework holds.
	 */
	static HttpClientBuilder plainHttpClient()
	{
		return HttpClientBuilder.create().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()));
	}

	public void cancelCallback()
	{
		callback = null;
	}

	/** Aborts the request in flight; the callback, if still set, gets onFailed. */
	public void stopRequest()
	{
		if (request != null)
			request.abort();
	}
}
