package com.jalsaria.utils;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.utils.interfaces.IEventFilterListener;
import com.jalsaria.utils.interfaces.IEventListListener;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.interfaces.IRelayoutActionListener;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Sends a DVR the commands of the live view and reports their results.
 * <p>
 * The DVR's HTTP API: GET http://address:port/name.get?... or /name.set?..., answering HTTP 200 with
 * a body of "key=value" lines. login.get takes the bookmark's user and password by basic auth (401:
 * wrong ones) and sets a session cookie; later requests send that cookie (and basic auth again when
 * challenged). Channels are numbered from 1.
 * <ul>
 * <li>login.get: channels=N, title.C=name, dome.C=protocol (0 none), ipcam.C=1 (an IP-camera
 * channel), model=id, dualstream=1, switchstream=1, realeventfilter=1 (each 0 or missing when not
 * supported), thread=id (for a NAT connection).</li>
 * <li>logout.set: ends the session.</li>
 * <li>stream.get: the stream of the session (read by DVRStreamer). The HTTP 200 body runs until the
 * DVR closes it, as records of channel (1 byte), type (1 byte: 0 a JPEG video frame, 1 PCM audio, 8
 * kHz 16-bit little-endian mono, 2 an end frame of a recording), length (4 bytes, big-endian) and that
 * many bytes of data.</li>
 * <li>stream.set?ch=C&single=1: stream only channel C; stream.set?ch=C&single=0: the quad page whose
 * first channel is C; either with &main=0|1 on a DVR that switches stream type.
 * stream.set?stop=1: stream nothing until the next stream.set.</li>
 * <li>bandwidth.set?level=0|1: low (quad) or high (single view).</li>
 * <li>audio.set?ch=C&on=1|0: audio of channel C into the stream, or none.</li>
 * <li>dualstream.set?on=1|0.</li>
 * <li>title.get: the title.C lines again.</li>
 * <li>dome.set?ch=C&action=A&speed=S, A one of move_up, move_down, move_left, move_right, zoom_in,
 * zoom_out, focus_near, focus_far; dome.set?ch=C&action=stop; preset.set?ch=C&no=P (P from 1).</li>
 * </ul>
 * Requests go out one at a time, in the order they are made.
 */
public class DVRHttpCmder
{
	private static final int LOGIN = 0, LOGOUT = 1, AUDIO = 2, DUALSTREAM = 3, TITLE = 4, COMMAND = 5;
	private static final int QUAD_NUM = 4;

	private int siteIndex;
	private DVRLogin loginInfo = new DVRLogin();
	private MyApp app;
	private BookmarkData data;
	private IDVRLoginCallback callback;
	private CookieStore cookies;
	private int streamChannel = 1;
	private boolean bOnMainStream = false;
	private boolean bOnPlayback = false;
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	private final IHttpRequestCallback replies = new IHttpRequestCallback()
	{
		@Override
		public void onSuccess(int type, String result)
		{
			if (type == LOGIN)
				dealWithLoginResult(result);
			else if (type == LOGOUT)
				callback.onLogoutSuccess();
			else if (type == AUDIO)
				callback.onSetAudioSuccess();
			else if (type == DUALSTREAM)
				callback.onSetDualStreamSuccess();
			else if (type == TITLE)
				loginInfo.parse(result);
		}

		@Override
		public void onFailed(int type, int resultCode)
		{
			int error = (resultCode == 401 ? ErrorEnum.ERROR_AUTH_FAILED
					: resultCode == -1 ? ErrorEnum.ERROR_CONNECT_FAILED : ErrorEnum.ERROR_NON_SUCCESS).ordinal();
			if (type == LOGIN)
				callback.onLoginFailed(error);
			else if (type == LOGOUT)
				callback.onLogoutFailed(error);
			else if (type == AUDIO)
				callback.onSetAudioFailed(error);
			else if (type == DUALSTREAM)
				callback.onSetDualStreamFailed(error);
			else if (type == COMMAND)
				callback.onOperationFailed();
		}

		@Override
		public void onGetCookieStore(CookieStore cookie)
		{
		}

		@Override
		public void needToGetCompany()
		{
		}
	};

	public DVRHttpCmder(int siteIndex)
	{
		this.siteIndex = siteIndex;
	}

	public void setApp(MyApp app)
	{
		this.app = app;
	}

	/** Logs in on a background thread; the result goes to the callback. */
	public void startDVRLogin(BookmarkData data, IDVRLoginCallback callback)
	{
		setCallback(data, callback);
		send(LOGIN, "login.get");
	}

	/** The DVR to talk to and who hears the results, for a login made elsewhere (the cloud). */
	public void setCallback(BookmarkData data, IDVRLoginCallback callback)
	{
		this.data = data;
		this.callback = callback;
		cookies = new BasicCookieStore();
		GlobalSetting.getInstance().setCookieStore(siteIndex, cookies);
	}

	/** Takes a login reply; a DVR without channels can't be shown. */
	public void dealWithLoginResult(String result)
	{
		loginInfo.parse(result);
		if (loginInfo.getChannelNum() < 1)
			callback.onLoginFailed(ErrorEnum.ERROR_NO_CHANNEL.ordinal());
		else
			callback.onLoginSuccess();
	}

	public void logout()
	{
		send(LOGOUT, "logout.set");
	}

	private void send(int type, String command)
	{
		AsynHttpRequest request = new AsynHttpRequest(replies);
		request.initWithArgs(new HttpHost(data.getAddress(), data.getPort()),
				new UsernamePasswordCredentials(data.getUsername(), data.getPassword()), new HttpGet("/" + command), type,
				cookies);
		worker.execute(request);
	}

	public DVRLogin getLoginInfo()
	{
		return loginInfo;
	}

	public String getStartStreamerURL()
	{
		return "http://" + data.getAddress() + ":" + data.getPort() + "/stream.get";
	}

	/** channel: 0-based, a channel in single view, a quad page otherwise. */
	public void setStreamChannel(int channel, boolean bSingleView)
	{
		streamChannel = (bSingleView ? channel : channel * QUAD_NUM) + 1;
		String command = "stream.set?ch=" + streamChannel + "&single=" + (bSingleView ? 1 : 0);
		if (loginInfo.isSupportSwitchStreamType())
			command += "&main=" + (bOnMainStream ? 1 : 0);
		send(COMMAND, command);
	}

	/** 0 low, 1 high. */
	public void setBandWidth(int bandWidth)
	{
		send(COMMAND, "bandwidth.set?level=" + bandWidth);
	}

	/** For the channel last given to setStreamChannel. */
	public void setAudioEnable(boolean bEnable)
	{
		send(AUDIO, "audio.set?ch=" + streamChannel + "&on=" + (bEnable ? 1 : 0));
	}

	public void setDualStream(boolean bOn)
	{
		send(DUALSTREAM, "dualstream.set?on=" + (bOn ? 1 : 0));
	}

	/** Switches between main and sub stream; the next setStreamChannel asks for it. */
	public void setIsOnMainStreamStatus()
	{
		bOnMainStream = !bOnMainStream;
	}

	public void stopAllStream()
	{
		send(COMMAND, "stream.set?stop=1");
	}

	/** Refreshes the channel titles of getLoginInfo. */
	public void getCameraTitle()
	{
		send(TITLE, "title.get");
	}

	/** channel: 1-based. */
	public void sendDomeStart(int channel, int speed, DomeActionEnum action)
	{
		send(COMMAND, "dome.set?ch=" + channel + "&action=" + action.name().substring(5).toLowerCase(Locale.US)
				+ "&speed=" + speed);
	}

	public void sendDomeStop(int channel)
	{
		send(COMMAND, "dome.set?ch=" + channel + "&action=stop");
	}

	/** preset and channel: 1-based. */
	public void sendGoPreset(int preset, int channel)
	{
		send(COMMAND, "preset.set?ch=" + channel + "&no=" + preset);
	}

	public boolean isOnPlayback()
	{
		return bOnPlayback;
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
