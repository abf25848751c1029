package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.IPCamInfo;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

/**
 * One PTZ command to an IP camera: a move while a button is held, a preset, or autofocus.
 *
 * The camera's PTZ CGI, HTTP GET with basic auth, HTTP 200 when done:
 * "cgi-bin/com/ptz.cgi?move=up|down|left|right|stop", "?zoom=in|out|stop", "?focus=near|far|stop",
 * "?gotopreset=N" (N from 1), "?autofocus=on", or "?autofocus=pushaf" for a camera whose
 * "?info=1" reply names pushaf.
 *
 * Commands go out one after another on one background thread, so a stop never overtakes its
 * start. A start that fails reports onFailed and its stop isn't sent; a stop reports onSuccessStop
 * or onFailed. Presets and autofocus have no callback.
 */
public class IPCamDomeAction
{
	public interface IIPCamDomeCallback
	{
		public void onSuccessStop();

		public void onFailed();
	}

	private static final String[] WORDS = { "up", "down", "left", "right", "in", "out", "near", "far" };
	private static final int START = 0, STOP = 1, PRESET = 2, AUTOFOCUS = 3;
	private static final ExecutorService COMMANDS = Executors.newSingleThreadExecutor();

	protected DomeActionEnum direction;
	protected int preset;
	protected boolean bPushAF;
	protected IPCamInfo info;
	protected IIPCamDomeCallback callback;
	private volatile boolean bStartFailed = false;

	public IPCamDomeAction(DomeActionEnum direction, IPCamInfo info, IIPCamDomeCallback callback)
	{
		this.direction = direction;
		this.info = info;
		this.callback = callback;
	}

	public IPCamDomeAction(int preset, IPCamInfo info)
	{
		this.preset = preset;
		this.info = info;
	}

	public IPCamDomeAction(boolean bPushAF, IPCamInfo info)
	{
		this.bPushAF = bPushAF;
		this.info = info;
	}

	public void sendStart()
	{
		queue(START);
	}

	public void sendStop()
	{
		queue(STOP);
	}

	public void sendGoPreset()
	{
		queue(PRESET);
	}

	public void sendAutoFocus()
	{
		queue(AUTOFOCUS);
	}

	private void queue(final int command)
	{
		COMMANDS.execute(new Runnable() {
			@Override public void run() {
				if (command == STOP && bStartFailed)
					return;
				try {
					if (command == START)
						start();
					else if (command == STOP)
						stop();
					else if (command == PRESET)
						goPreset();
					else
						autoFocus();
				} catch (Exception e) {
					bStartFailed = command == START;
					if (callback != null)
						callback.onFailed();
					return;
				}
				if (command == STOP && callback != null)
					callback.onSuccessStop();
			}
		});
	}

	protected boolean isFocus()
	{
		return direction == DomeActionEnum.DOME_FOCUS_NEAR || direction == DomeActionEnum.DOME_FOCUS_FAR;
	}

	private String kind()
	{
		if (isFocus())
			return "focus";
		return direction == DomeActionEnum.DOME_ZOOM_IN || direction == DomeActionEnum.DOME_ZOOM_OUT ? "zoom" : "move";
	}

	/** Each of these sends its command and returns when it is done; a refused one throws. */
	protected void start() throws Exception
	{
		cgi(kind() + "=" + WORDS[direction.ordinal()]);
	}

	protected void stop() throws Exception
	{
		cgi(kind() + "=stop");
	}

	protected void goPreset() throws Exception
	{
		cgi("gotopreset=" + preset);
	}

	protected void autoFocus() throws Exception
	{
		cgi("autofocus=" + (bPushAF ? "pushaf" : "on"));
	}

	private void cgi(String query) throws IOException
	{
		final int[] status = { -1 };
		AsynHttpRequest request = new AsynHttpRequest(new IHttpRequestCallback() {
			@Override public void onSuccess(int type, String result) {
				status[0] = 200;
			}

			@Override public void onFailed(int type, int resultCode) {
				status[0] = resultCode;
			}

			@Override public void onGetCookieStore(CookieStore cookie) {
			}

			@Override public void needToGetCompany() {
			}
		});
		request.initWithArgs(new HttpHost(info.getNetAddr(), info.getNetPort()),
				new UsernamePasswordCredentials(info.getUsername(), info.getPassword()),
				new HttpGet("cgi-bin/com/ptz.cgi?" + query));
		// Run here, on the command thread, so that the commands keep their order.
		request.run();
		if (status[0] != 200)
			throw new IOException("HTTP " + status[0]);
	}
}
