package com.jalsaria.utils;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.utils.interfaces.IEventFilterListener;
import com.jalsaria.utils.interfaces.IEventListListener;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.interfaces.IMenuConfigListener;
import com.jalsaria.utils.interfaces.IRelayoutActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.net.Uri;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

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
 * supported), thread=id (for a NAT connection). A login that the cloud made and hands over (see
 * CloudConnector) also holds cookie=name=value, the DVR session's cookie, sent with later requests.</li>
 * <li>logout.set: ends the session.</li>
 * <li>stream.get: the stream of the session (read by DVRStreamer). The HTTP 200 body runs until the
 * DVR closes it, as records of channel (1 byte), type (1 byte: 0 a JPEG video frame, 1 PCM audio, 8
 * kHz 16-bit little-endian mono, 2 an end frame of a recording), length (4 bytes, big-endian) and that
 * many bytes of data; in playback 3 takes the place of 0: a JPEG video frame of the recording, its data
 * the moment the frame shows (8 bytes, big-endian, milliseconds since 1970 UTC) and then the JPEG.</li>
 * <li>stream.set?ch=C&single=1: stream only channel C; stream.set?ch=C&single=0: the quad page whose
 * first channel is C; either with &main=0|1 on a DVR that switches stream type.
 * stream.set?stop=1: stream nothing until the next stream.set.</li>
 * <li>bandwidth.set?level=0|1: low (quad) or high (single view).</li>
 * <li>audio.set?ch=C&on=1|0: audio of channel C into the stream, or none. While audio is on, a
 * stream.set of a single channel is followed by audio.set?ch=C&on=1 for that channel.</li>
 * <li>dualstream.set?on=1|0.</li>
 * <li>title.get: the title.C lines again.</li>
 * <li>dome.set?ch=C&action=A&speed=S, A one of move_up, move_down, move_left, move_right, zoom_in,
 * zoom_out, focus_near, focus_far; dome.set?ch=C&action=stop; preset.set?ch=C&no=P (P from 1).</li>
 * <li>relay.get: relay.R=0|1 (off or on) for each relay output R from 1; no such line when the DVR has
 * none.</li>
 * <li>relay.set?no=R&on=0|1: switches relay output R; any status but 200 is a refusal.</li>
 * <li>config.get: the configuration menus, menu.M=name, and their items, item.M.I=title|value (M and I
 * from 1).</li>
 * <li>config.set?item.M.I=value&...: stores the items' values (URL-encoded); 200 when stored.</li>
 * <li>pbtime.get: start=S and end=E, the recorded range in seconds (UTC); no lines when nothing is
 * recorded.</li>
 * <li>playback.set?time=T: the stream carries the recording from T (seconds) on, of the channels that
 * stream.set puts in view, and an end frame when it reaches the recording's end; playback.set?stop=1:
 * back to live.</li>
 * <li>playback.set?action=ff|pause|play|rew: a step faster forward, pause, play at 1X, a step faster
 * backward; each answers speed=text (1X, 2X, 4X ... 32X, -2X ... -32X).</li>
 * <li>event.get?page=P (from 0), on a DVR with realeventfilter=1 also &ch=C, &start=S&end=E (seconds),
 * &type=M|A|L to keep only such events: pages=N, the number of pages, and event=type,channel,time
 * lines of page P (type M motion, A alarm, L video loss); no event lines when there is none.</li>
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
	private boolean bAudioOn = false;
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
			else if (type >= RELAY_GET)
				onRelayConfigReply(type, result);
			else if (type >= PB_TIME)
				onPlaybackReply(type, result);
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
			else if (type >= RELAY_GET)
				onRelayConfigFailed(type);
			else if (type >= PB_TIME)
				onPlaybackFailed(type);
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
		takeSessionCookie(result);
		if (loginInfo.getChannelNum() < 1)
			callback.onLoginFailed(ErrorEnum.ERROR_NO_CHANNEL.ordinal());
		else
			callback.onLoginSuccess();
	}

	// ---- NAT (cloud) ----
	/** The cookie=name=value line of a login handed over by the cloud, into this site's cookies. */
	private void takeSessionCookie(String result)
	{
		for (String line : result.split("\n"))
			if (line.startsWith("cookie=") && line.indexOf('=', 7) > 7)
			{
				BasicClientCookie cookie = new BasicClientCookie(line.substring(7, line.indexOf('=', 7)),
						line.substring(line.indexOf('=', 7) + 1).trim());
				cookie.setDomain(data.getAddress());
				cookie.setPath("/");
				cookies.addCookie(cookie);
			}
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
		if (bAudioOn && bSingleView)
			setAudioEnable(true);
	}

	/** 0 low, 1 high. */
	public void setBandWidth(int bandWidth)
	{
		send(COMMAND, "bandwidth.set?level=" + bandWidth);
	}

	/** For the channel last given to setStreamChannel. */
	public void setAudioEnable(boolean bEnable)
	{
		bAudioOn = bEnable;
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

	// ---- playback and events ----
	private static final int PB_TIME = 6, PB_TIME_FOR_FILTER = 7, PB_START = 8, PB_STOP = 9, PB_ACTION = 10,
			EVENTS_FIRST = 11, EVENTS_UPDATE = 12, EVENT_START = 13;
	/** The IEventListListener's error for a DVR without events. */
	private static final int NO_EVENT = 2;
	private static final String[] PB_ACTIONS = { "ff", "pause", "play", "rew" };
	private IEventListListener eventListListener;
	private IEventFilterListener eventFilterListener;
	/** The condition that the DVR filters the event pages by, null for none. */
	private EventFilterCondition eventCondition;
	private int eventPage, eventPages;
	private EventInfo currentEvent;

	private void onPlaybackReply(int type, String result)
	{
		Map<String, String> values = new HashMap<String, String>();
		ArrayList<EventInfo> events = new ArrayList<EventInfo>();
		for (String line : result.split("\n"))
		{
			String[] pair = line.trim().split("=", 2);
			if (pair.length < 2)
				continue;
			String[] fields = pair[1].split(",");
			if (pair[0].equals("event"))
				events.add(new EventInfo(fields[0].charAt(0), Integer.parseInt(fields[1]), Long.parseLong(fields[2])));
			else
				values.put(pair[0], pair[1]);
		}
		if ((type == PB_TIME || type == PB_TIME_FOR_FILTER) && !values.containsKey("end"))
			callback.onGetNoPB();
		else if (type == PB_TIME)
			callback.onGetPBTime(Long.parseLong(values.get("start")), Long.parseLong(values.get("end")));
		else if (type == PB_TIME_FOR_FILTER)
			eventFilterListener.onGetPBTime(Long.parseLong(values.get("start")), Long.parseLong(values.get("end")));
		else if (type == PB_START)
		{
			bOnPlayback = true;
			callback.onStartPB();
		}
		else if (type == PB_STOP)
		{
			bOnPlayback = false;
			callback.onStopPB();
		}
		else if (type == PB_ACTION)
			callback.onGetPBActionResult(values.get("speed"));
		else if (type == EVENT_START)
			callback.onStartEventSuccess();
		else if (events.isEmpty())
			eventListListener.onGetEventListFailed(NO_EVENT);
		else
		{
			eventPages = Integer.parseInt(values.get("pages"));
			if (type == EVENTS_FIRST)
				eventListListener.onGetEventList(new EventList(events));
			else
				eventListListener.onGetUpdateEventList(new EventList(events));
		}
	}

	private void onPlaybackFailed(int type)
	{
		if (type == EVENTS_FIRST || type == EVENTS_UPDATE)
			eventListListener.onGetEventListFailed(ErrorEnum.ERROR_NON_SUCCESS.ordinal());
		else if (type == EVENT_START)
			callback.onStartEventFailed();
		else
			callback.onOperationFailed();
	}

	public boolean isOnPlayback()
	{
		return bOnPlayback;
	}

	/** The recorded range goes to the callback, or with bForFilter to the event filter listener. */
	public void getPBTime(boolean bForFilter)
	{
		send(bForFilter ? PB_TIME_FOR_FILTER : PB_TIME, "pbtime.get");
	}

	/** time: in seconds. */
	public void startPB(long time)
	{
		send(PB_START, "playback.set?time=" + time);
	}

	public void stopPB()
	{
		send(PB_STOP, "playback.set?stop=1");
	}

	/** action: 0 fast forward, 1 pause, 2 play, 3 fast backward. */
	public void sendPBAction(int action)
	{
		send(PB_ACTION, "playback.set?action=" + PB_ACTIONS[action]);
	}

	public void setEventListListener(IEventListListener listener)
	{
		eventListListener = listener;
	}

	public void setEventFilterListener(IEventFilterListener listener)
	{
		eventFilterListener = listener;
	}

	/** page: 0 the first page, unfiltered; 1 the next and 2 the previous page, as far as there are. */
	public void getEventList(int page)
	{
		if (page == 0)
		{
			eventCondition = null;
			eventPage = 0;
		}
		else if (page == 1)
			eventPage = Math.max(Math.min(eventPage + 1, eventPages - 1), 0);
		else
			eventPage = Math.max(eventPage - 1, 0);
		sendEventQuery(page == 0 ? EVENTS_FIRST : EVENTS_UPDATE);
	}

	/** The first page of the events that the DVR keeps by the condition (realeventfilter). */
	public void getEventListByFilter(EventFilterCondition condition)
	{
		eventCondition = condition;
		eventPage = 0;
		sendEventQuery(EVENTS_UPDATE);
	}

	private void sendEventQuery(int type)
	{
		String command = "event.get?page=" + eventPage;
		EventFilterCondition condition = eventCondition;
		if (condition != null && condition.getChannel() > 0)
			command += "&ch=" + condition.getChannel();
		if (condition != null && condition.getEndTime() > 0)
			command += "&start=" + condition.getStartTime() + "&end=" + condition.getEndTime();
		if (condition != null && condition.getType() != 0)
			command += "&type=" + condition.getType();
		send(type, command);
	}

	/** Plays the recording from the event's time; the channel shown is the activity's part. */
	public void startEvent(EventInfo event)
	{
		currentEvent = event;
		send(EVENT_START, "playback.set?time=" + event.getTime());
	}

	public EventInfo getCurrentEvent()
	{
		return currentEvent;
	}

	/** The event's playback has begun: the view is in playback until stopPB. */
	public void setInPBWhenEvent()
	{
		bOnPlayback = true;
	}

	// ---- relay outputs and menu configuration ----
	private static final int RELAY_GET = 14, RELAY_SET = 15, CONFIG_GET = 16, CONFIG_SET = 17;
	private IRelayoutActionListener relayoutListener;
	private IMenuConfigListener menuConfigListener;

	private void onRelayConfigReply(int type, String result)
	{
		IRelayoutActionListener relay = relayoutListener;
		if (type == RELAY_GET)
		{
			ArrayList<Integer> states = new ArrayList<Integer>();
			for (String line : result.split("\n"))
				if (line.startsWith("relay."))
					states.add(Integer.valueOf(line.substring(line.indexOf('=') + 1).trim()));
			if (states.isEmpty())
				callback.onGetRelayoutFailed(ErrorEnum.ERROR_UNSUPPORT.ordinal());
			else
				callback.onGetRelayoutStatus(states);
		}
		else if (type == RELAY_SET && relay != null)
			relay.onSetRelayoutSuccess();
		else if (type == CONFIG_GET)
			callback.onGetMenuConfig(new DVRConfig(result));
		else if (type == CONFIG_SET)
			menuConfigListener.onSetMenuConfigSuccess();
	}

	private void onRelayConfigFailed(int type)
	{
		IRelayoutActionListener relay = relayoutListener;
		if (type == RELAY_GET)
			callback.onGetRelayoutFailed(ErrorEnum.ERROR_NON_SUCCESS.ordinal());
		else if (type == RELAY_SET && relay != null)
			relay.onSetRelayoutFailed();
		else if (type == CONFIG_GET)
			callback.onOperationFailed();
		else if (type == CONFIG_SET)
			menuConfigListener.onSetMenuConfigFailed();
	}

	/** The states go to the callback's onGetRelayoutStatus, 0 for off. */
	public void getRelayoutStatus()
	{
		send(RELAY_GET, "relay.get");
	}

	/** index: 0-based; status: 0 off, 1 on. The result goes to the relayout listener. */
	public void setRelayout(int index, int status)
	{
		send(RELAY_SET, "relay.set?no=" + (index + 1) + "&on=" + status);
	}

	public void setRelayoutListener(IRelayoutActionListener listener)
	{
		relayoutListener = listener;
	}

	/** The menus go to the callback's onGetMenuConfig. */
	public void getMenuConfig()
	{
		send(CONFIG_GET, "config.get");
	}

	/** Stores the values of a menu's items (menu 0-based, values in item order); the result goes to the listener. */
	public void setMenuConfig(int menu, ArrayList<String> values, IMenuConfigListener listener)
	{
		menuConfigListener = listener;
		StringBuilder command = new StringBuilder("config.set");
		for (int i = 0; i < values.size(); i++)
			command.append(i == 0 ? '?' : '&').append("item.").append(menu + 1).append('.').append(i + 1).append('=')
					.append(Uri.encode(values.get(i)));
		send(CONFIG_SET, command.toString());
	}
}
