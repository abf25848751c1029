package com.jalsaria.utils;

import android.os.Handler;

import com.jalsaria.view.ChannelView;

import java.util.ArrayList;

/**
 * Receives a DVR's stream and hands each channel's frames to its ChannelView.
 */
public class DVRStreamer
{
	public interface IDVRStreamListener
	{
		public void onDisconnected();

		public void onGetEndFrame();
	}

	public static void startNATService()
	{
	}

	public void setURL(String url, IDVRStreamListener listener, int siteIndex)
	{
	}

	public void setChannelViews(ArrayList<ChannelView> views, int numOfIPCam)
	{
	}

	public void start()
	{
	}

	public void stopStreamer()
	{
	}

	public void setInPB(int siteIndex, boolean bInPB)
	{
	}

	public void pauseAudio(boolean bPause)
	{
	}

	public void setAudioCH(int siteIndex, int channel)
	{
	}

	public void setRecordChannel(int channel)
	{
	}

	public void initNATConnect(int siteIndex, int threadID, String address)
	{
	}

	public void setSessionInfo(String sessionInfo)
	{
	}

	public boolean startNAT(Handler handler)
	{
		return false;
	}
}
