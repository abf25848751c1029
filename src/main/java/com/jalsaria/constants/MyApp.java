package com.jalsaria.constants;

import android.app.Application;

import com.jalsaria.droidguard.ui.DVRLiveActivity;
import com.jalsaria.model.DVRConfig;

/**
 * The application object shared by every build. A build's subclass gives its OEM type and its
 * feature switches; this class holds the state that the screens share while the app runs.
 */
public abstract class MyApp extends Application
{
	private boolean bConnecting = false;
	private boolean bConnectWithNotification = false;
	private NotificationInfo notificationInfo = null;
	private String regId = null;
	private boolean bPressHomeByActivity = false;
	private boolean bActivityRunning = false;
	private DVRLiveActivity dvrLiveActivity = null;
	private DVRConfig dvrConfig = null;

	public abstract int getIconSrc();

	public abstract int getOEMType();

	public abstract boolean isSupportEventFilter();

	public abstract boolean isSupportRelayout();

	public abstract boolean isSupportMenuConfig();

	public abstract boolean isPAD();

	public abstract boolean isSupportGCM();

	public abstract boolean isSupportRecord();

	public abstract boolean isSupportAutoConnectPNS();

	public abstract boolean isPayVersion();

	public abstract boolean isSupportQRcode();

	public abstract boolean isSupportAudio();

	public abstract boolean isSupportDome();

	public abstract boolean isSupportDualStream();

	public abstract boolean isSupportIPCam();

	public abstract boolean isSupportTwowayAudio();

	public abstract boolean isOnlyIPCam();

	/**
	 * OEM type 8 logs in to IP cameras by ONVIF; the others use the camera's CGI.
	 */
	public boolean isSupportConnectByOnvif()
	{
		return getOEMType() == 8;
	}

	/**
	 * The push message that started a connection: the device address, its channel, the event time
	 * and the message text.
	 */
	public class NotificationInfo
	{
		private String address;
		private String ch;
		private String time;
		private String msg;

		public NotificationInfo(String address, String ch, String time, String msg)
		{
			this.address = address;
			this.ch = ch;
			this.time = time;
			this.msg = msg;
		}

		public String getAddress()
		{
			return address;
		}

		public String getCh()
		{
			return ch;
		}

		public String getTime()
		{
			return time;
		}
	}

	public boolean isConnecting()
	{
		return bConnecting;
	}

	public void setIsConnecting(boolean bConnecting)
	{
		this.bConnecting = bConnecting;
	}

	public boolean isConnectWithNotification()
	{
		return bConnectWithNotification;
	}

	public void setIsConnectWithNotifcation(boolean bConnectWithNotification)
	{
		this.bConnectWithNotification = bConnectWithNotification;
	}

	public NotificationInfo getNotificationInfo()
	{
		return notificationInfo;
	}

	public void setNotificationInfo(NotificationInfo notificationInfo)
	{
		this.notificationInfo = notificationInfo;
	}

	public String getRegId()
	{
		return regId;
	}

	public void setRegId(String regId)
	{
		this.regId = regId;
	}

	public void setPressHomeByActivity(boolean bPressHome)
	{
		this.bPressHomeByActivity = bPressHome;
	}

	public boolean isActivityRunning()
	{
		return bActivityRunning;
	}

	public void setActivityRunning(boolean bRunning)
	{
		this.bActivityRunning = bRunning;
	}

	public DVRLiveActivity getDVRLiveActivity()
	{
		return dvrLiveActivity;
	}

	public void setDVRLiveActivity(DVRLiveActivity activity)
	{
		this.dvrLiveActivity = activity;
	}

	public DVRConfig getDVRConfig()
	{
		return dvrConfig;
	}

	public void setDVRConfig(DVRConfig config)
	{
		this.dvrConfig = config;
	}
}
