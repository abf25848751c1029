package com.jalsaria.utils;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.utils.interfaces.IEventFilterListener;
import com.jalsaria.utils.interfaces.IEventListListener;
import com.jalsaria.utils.interfaces.IRelayoutActionListener;

/**
 * Sends a DVR the commands of the live view and reports their results.
 */
public class DVRHttpCmder
{
	private int siteIndex;
	private DVRLogin loginInfo = new DVRLogin();

	public DVRHttpCmder(int siteIndex)
	{
		this.siteIndex = siteIndex;
	}

	public void setApp(MyApp app)
	{
	}

	public void startDVRLogin(BookmarkData data, IDVRLoginCallback callback)
	{
	}

	public void setCallback(BookmarkData data, IDVRLoginCallback callback)
	{
	}

	public void dealWithLoginResult(String result)
	{
	}

	public void logout()
	{
	}

	public DVRLogin getLoginInfo()
	{
		return loginInfo;
	}

	public String getStartStreamerURL()
	{
		return "";
	}

	public void setStreamChannel(int channel, boolean bSingleView)
	{
	}

	public void setBandWidth(int bandWidth)
	{
	}

	public void setAudioEnable(boolean bEnable)
	{
	}

	public void setDualStream(boolean bOn)
	{
	}

	public void setIsOnMainStreamStatus()
	{
	}

	public void stopAllStream()
	{
	}

	public void getCameraTitle()
	{
	}

	public void sendDomeStart(int channel, int speed, DomeActionEnum action)
	{
	}

	public void sendDomeStop(int channel)
	{
	}

	public void sendGoPreset(int preset, int channel)
	{
	}

	public boolean isOnPlayback()
	{
		return false;
	}

	public void getPBTime(boolean bForFilter)
	{
	}

	public void startPB(long time)
	{
	}

	public void stopPB()
	{
	}

	public void sendPBAction(int action)
	{
	}

	public void setEventListListener(IEventListListener listener)
	{
	}

	public void setEventFilterListener(IEventFilterListener listener)
	{
	}

	public void getEventList(int page)
	{
	}

	public void getEventListByFilter(EventFilterCondition condition)
	{
	}

	public void startEvent(EventInfo event)
	{
	}

	public EventInfo getCurrentEvent()
	{
		return null;
	}

	public void setInPBWhenEvent()
	{
	}

	public void getRelayoutStatus()
	{
	}

	public void setRelayout(int index, int status)
	{
	}

	public void setRelayoutListener(IRelayoutActionListener listener)
	{
	}

	public void getMenuConfig()
	{
	}
}
