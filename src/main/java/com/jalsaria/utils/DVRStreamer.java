package com.jalsaria.utils;

import android.net.Uri;
import android.os.Handler;

import com.garvanex.nat.CloudConnector;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.droidguard.ui.DVRLiveActivity;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.view.ChannelView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Receives a DVR's stream (its records are written at the top of DVRHttpCmder), with the session
 * cookie of the site, and hands each channel's frames to its ChannelView and the audio channel's
 * sound to an AudioPlayer.
 */
public class DVRStreamer
{
	public interface IDVRStreamListener
	{
		public void onDisconnected();

		public void onGetEndFrame();
	}

	private static final int VIDEO = 0, AUDIO = 1, END_FRAME = 2, RECORDED_VIDEO = 3;

	private String url;
	private IDVRStreamListener listener;
	private int siteIndex;
	private ArrayList<ChannelView> views = new ArrayList<ChannelView>();
	private volatile int audioChannel = -1;
	private volatile boolean bStopped = false;
	private HttpGet request;
	private final AudioPlayer audioPlayer = new AudioPlayer();

	/** Nothing to start: startNAT asks the relay service for each connection. */
	public static void startNATService()
	{
	}

	public void setURL(String url, IDVRStreamListener listener, int siteIndex)
	{
		this.url = url;
		this.listener = listener;
		this.siteIndex = siteIndex;
	}

	/** views: one per channel, in channel order. */
	public void setChannelViews(ArrayList<ChannelView> views, int numOfIPCam)
	{
		this.views = views;
	}

	/** Reads the stream on its own thread until stopStreamer; the DVR ending it is a disconnect. */
	public void start()
	{
		request = new HttpGet(url);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				readStream();
			}
		}).start();
	}

	private void readStream()
	{
		HttpClientBuilder builder = AsynHttpRequest.plainHttpClient();
		builder.setDefaultCookieStore(GlobalSetting.getInstance().getCookieStore(siteIndex));
		try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(request))
		{
			if (response.getStatusLine().getStatusCode() != 200)
				throw new IOException(response.getStatusLine().toString());
			DataInputStream in = new DataInputStream(response.getEntity().getContent());
			while (true)
			{
				int channel = in.readUnsignedByte() - 1;
				int type = in.readUnsignedByte();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (type == VIDEO && channel >= 0 && channel < views.size())
					views.get(channel).onFrame(data);
				else if (type == RECORDED_VIDEO && channel >= 0 && channel < views.size())
					views.get(channel).onFrame(Arrays.copyOfRange(data, 8, data.length), ByteBuffer.wrap(data).getLong());
				else if (type == AUDIO && channel == audioChannel)
					audioPlayer.write(data, data.length);
				else if (type == END_FRAME)
					listener.onGetEndFrame();
			}
		}
		catch (IOException e)
		{
			if (!bStopped)
				listener.onDisconnected();
		}
	}

	public void stopStreamer()
	{
		bStopped = true;
		try
		{
			if (request != null)
				request.abort();
		}
		catch (IllegalStateException e)
		{
			// The abort closed the connection and the reading thread, ending, gave it back first.
		}
		audioPlayer.close();
	}

	/** Recorded frames come in the same records as live ones: nothing changes here. */
	public void setInPB(int siteIndex, boolean bInPB)
	{
	}

	/** Audio plays only while not paused; it starts paused. */
	public void pauseAudio(boolean bPause)
	{
		if (bPause)
			audioPlayer.pause();
		else
			audioPlayer.play();
	}

	/** channel: 0-based; the channel whose audio plays. */
	public void setAudioCH(int siteIndex, int channel)
	{
		audioChannel = channel;
	}

	/** Recording is switched off in this build and ChannelView records nothing: nothing to route. */
	public void setRecordChannel(int channel)
	{
	}

	// ---- NAT (cloud) ----
	// No NAT traversal is made here: the relay service opens the relay session that the cloud gave
	// (nat.set, see CloudConnector) and the stream then comes from the DVR's address as usual.
	private int natThreadID;
	private String natAddress;
	private String natSession;

	public void initNATConnect(int siteIndex, int threadID, String address)
	{
		natThreadID = threadID;
		natAddress = address;
	}

	/** sessionInfo: "relaySession;relayOrigin". */
	public void setSessionInfo(String sessionInfo)
	{
		natSession = sessionInfo;
	}

	/**
	 * False without a relay session; else asks the relay service on its own thread and posts
	 * HANDLER_NAT_CONNECT_SUCCESS, the stream started, or HANDLER_NAT_CONNECT_FAIL to the handler.
	 */
	public boolean startNAT(final Handler handler)
	{
		if (natSession == null || !natSession.contains(";"))
			return false;
		String[] session = natSession.split(";", 2);
		String url = CloudConnector.getStunServiceURL(GlobalSetting.getInstance().getAppSetting().getOEMType())
				+ "/nat.set?session=" + Uri.encode(session[0]) + "&origin=" + Uri.encode(session[1]) + "&thread="
				+ natThreadID + "&address=" + Uri.encode(natAddress);
		AsynHttpRequest request = new AsynHttpRequest(new IHttpRequestCallback()
		{
			@Override
			public void onSuccess(int type, String result)
			{
				if (!bStopped)
					start();
				handler.sendEmptyMessage(DVRLiveActivity.HANDLER_NAT_CONNECT_SUCCESS);
			}

			@Override
			public void onFailed(int type, int resultCode)
			{
				handler.sendEmptyMessage(DVRLiveActivity.HANDLER_NAT_CONNECT_FAIL);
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
		request.initWithArgs(URIUtils.extractHost(URI.create(url)), null, new HttpGet(url));
		request.start();
		return true;
	}
}
