package com.jalsaria.utils.ipcam;

import com.jalsaria.model.IPCamInfo;
import com.jalsaria.utils.AudioPlayer;
import com.jalsaria.view.ChannelView;

/**
 * Plays an IP camera's RTSP stream into a ChannelView and an AudioPlayer.
 */
public class RTSPClient implements Runnable
{
	private ChannelView view;
	private AudioPlayer audioPlayer;
	private int siteIndex;

	public RTSPClient(ChannelView view, AudioPlayer audioPlayer, int siteIndex)
	{
		this.view = view;
		this.audioPlayer = audioPlayer;
		this.siteIndex = siteIndex;
	}

	public void initWithInfo(IPCamInfo info)
	{
	}

	public void setFullScreen(int index, boolean bFull)
	{
	}

	public void enableAudio(boolean bEnable, int index)
	{
	}

	public int getSiteIndex()
	{
		return siteIndex;
	}

	public void twowayAudio(byte[] pcm, int siteIndex)
	{
	}

	public void stop()
	{
	}

	@Override
	public void run()
	{
	}
}
