package com.garvanex.nat;

import android.net.Uri;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;

/**
 * Talks to the cloud service: the account's devices or companies, and the login of one device.
 * <p>
 * The cloud service's API: GET B/name.get?... with URL-encoded values, B the service's address (the
 * system property "cloud.url", else the OEM type's service that setURL picks), answering HTTP 200
 * with "key=value" lines; a wrong account or password answers 401.
 * <ul>
 * <li>devices.get?user=U&pw=P[&company=C]: the account's devices, "device.ID=name" lines; or, for an
 * account of companies asked without a company, its companies, "company.ID=name" lines. A site's
 * username "U..C" asks for the devices of U's company C.</li>
 * <li>login.get?user=U&pw=P[&company=C]&device=ID: how the device is reached. connect=direct with
 * host, port, user and password (an account on the DVR); connect=nat with host, port, session and
 * origin (the relay session), then an empty line and the DVR's login reply (see DVRHttpCmder) that
 * the cloud got, with cookie=name=value, the DVR session's cookie; connect=full when the device
 * takes no more connections; connect=admin when another admin is logged in to it.</li>
 * <li>nat.set?session=S&origin=O&thread=T&address=A at getStunServiceURL: opens relay session S;O
 * to the DVR at address A for its login thread T (DVRStreamer.startNAT); 200 when it is open.</li>
 * </ul>
 */
public class CloudConnector
{
	public interface ICloudConnectCallback
	{
		public void onGetDevice(ArrayList<CloudDevice> devices);

		public void onGetCompany(ArrayList<CloudCompany> companies);

		public void onGetDeviceFailed();

		public void onGetDetailFailed();

		public void onGetConnectionFullMsg();

		public void onGetAnotherAdmin();

		public void onGetLoginInfo(CloudDeviceInfo info, String strInfo);

		public void onGetDirectlyAccount(CloudDeviceInfo info, String username, String password);
	}

	public static String sDeviceRegURL = "";
	public static String sDeviceForgotPwURL = "";

	private static final int DEVICES = 0, LOGIN = 1;
	private static int sOEMType;

	private BookmarkData site;

	/** The service's address: the system property "cloud.url", else the OEM type's own. */
	private static String address(int oemType, String service)
	{
		return System.getProperty("cloud.url", "http://" + service + (oemType == 3 ? "3" : "") + ".example.com");
	}

	public static void setURL(int oemType)
	{
		sOEMType = oemType;
		sDeviceRegURL = address(oemType, "cloud") + "/register";
		sDeviceForgotPwURL = address(oemType, "cloud") + "/forgotpw";
	}

	/** The relay (STUN) service that opens NAT sessions. */
	public static String getStunServiceURL(int oemType)
	{
		return address(oemType, "stun");
	}

	public void setSite(int siteIndex, BookmarkData site)
	{
		this.site = site;
	}

	/** bFirst: the list's first request; every request signs in with the site's account. */
	public void getDevicesFromCloud(ICloudConnectCallback callback, boolean bFirst)
	{
		send(DEVICES, "devices.get?" + account(), callback);
	}

	public void loginCloudServerViaDeviceID(CloudDevice device, ICloudConnectCallback callback)
	{
		send(LOGIN, "login.get?" + account() + "&device=" + Uri.encode(device.getID()), callback);
	}

	private String account()
	{
		String user = site.getUsername();
		int company = user.lastIndexOf("..");
		String query = "user=" + Uri.encode(company < 0 ? user : user.substring(0, company)) + "&pw="
				+ Uri.encode(site.getPassword());
		return company < 0 ? query : query + "&company=" + Uri.encode(user.substring(company + 2));
	}

	private void send(int type, String command, final ICloudConnectCallback callback)
	{
		String url = address(sOEMType, "cloud") + "/" + command;
		AsynHttpRequest request = new AsynHttpRequest(new IHttpRequestCallback()
		{
			@Override
			public void onSuccess(int type, String result)
			{
				if (type == LOGIN)
					dealWithLogin(result, callback);
				else
					dealWithDevices(result, callback);
			}

			@Override
			public void onFailed(int type, int resultCode)
			{
				if (type == LOGIN)
					callback.onGetDetailFailed();
				else
					callback.onGetDeviceFailed();
			}

			@Override
			public void onGetCookieStore(CookieStore cookie)
			{
			}

			@Override
			public void needToGetCompany()
			{
			}
		});
		request.initWithArgs(URIUtils.extractHost(URI.create(url)), null, new HttpGet(url), type, null);
		request.start();
	}

	private static void dealWithDevices(String result, ICloudConnectCallback callback)
	{
		ArrayList<CloudDevice> devices = new ArrayList<CloudDevice>();
		ArrayList<CloudCompany> companies = new ArrayList<CloudCompany>();
		for (String line : result.split("\n"))
		{
			int eq = line.indexOf('=');
			if (line.startsWith("device.") && eq > 0)
				devices.add(new CloudDevice(line.substring(7, eq), line.substring(eq + 1).trim()));
			else if (line.startsWith("company.") && eq > 0)
				companies.add(new CloudCompany(line.substring(8, eq), line.substring(eq + 1).trim()));
		}
		if (devices.isEmpty() && !companies.isEmpty())
			callback.onGetCompany(companies);
		else
			callback.onGetDevice(devices);
	}

	private static void dealWithLogin(String result, ICloudConnectCallback callback)
	{
		String[] parts = result.split("\n\n", 2);
		Map<String, String> values = new HashMap<String, String>();
		for (String line : parts[0].split("\n"))
			if (line.indexOf('=') > 0)
				values.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
		CloudDeviceInfo info = new CloudDeviceInfo(values.get("host"), values.get("port"), values.get("session"),
				values.get("origin"));
		String connect = String.valueOf(values.get("connect"));
		if (connect.equals("direct"))
			callback.onGetDirectlyAccount(info, values.get("user"), values.get("password"));
		else if (connect.equals("nat") && parts.length == 2)
			callback.onGetLoginInfo(info, parts[1]);
		else if (connect.equals("full"))
			callback.onGetConnectionFullMsg();
		else if (connect.equals("admin"))
			callback.onGetAnotherAdmin();
		else
			callback.onGetDetailFailed();
	}
}
