package com.garvanex.nat;

import com.jalsaria.model.BookmarkData;

import java.util.ArrayList;

/**
 * Talks to the cloud service: the account's devices or companies, and the login of one device.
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

	public static void setURL(int oemType)
	{
	}

	public static String getStunServiceURL(int oemType)
	{
		return "";
	}

	public void setSite(int siteIndex, BookmarkData site)
	{
	}

	public void getDevicesFromCloud(ICloudConnectCallback callback, boolean bFirst)
	{
	}

	public void loginCloudServerViaDeviceID(CloudDevice device, ICloudConnectCallback callback)
	{
	}
}
