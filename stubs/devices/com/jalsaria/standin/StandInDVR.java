package com.jalsaria.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in DVR for tests and runs: not a device, a plain stand-in that answers what the app's own
 * DVR classes send, from its own state, on 127.0.0.1. It speaks the HTTP API and stream written at
 * the top of com.jalsaria.utils.DVRHttpCmder: every 100 ms a JPEG frame of each channel in view
 * (channel C is 80*C x 60*C pixels, in its own colour; in playback with the moment of its playback
 * position) and, while audio is on, 100 ms of a PCM tone
 * of the audio channel. Its public fields hold the state that the commands set; on(name, command)
 * adds or replaces a command, so further requests join the same port.
 */
public class StandInDVR
{
	/** One command: the query's parameters in, the reply body ("key=value" lines) out; null refuses it (403). */
	public interface Command
	{
		String run(Map<String, String> query);
	}

	public final String user;
	public final String password;
	public final String[] titles;
	/** The channel (from 1) with a dome protocol. */
	public volatile int domeChannel = 2;

	// The state, as the app's commands set it.
	public volatile boolean loggedIn, dualStream, single, streamStopped;
	/** A single view's channel, or the first channel of the quad page in view. */
	public volatile int streamChannel = 1;
	public volatile int bandwidth;
	/** The channel whose audio is streamed, 0 for none. */
	public volatile int audioChannel;
	/** The last dome command ("ch:action:speed" or "ch:stop") and preset ("ch:no"). */
	public volatile String dome = "", preset = "";

	// ---- relay outputs and menu configuration ----
	/** Relay output R's state (0 off, 1 on) at R-1; none when empty. */
	public volatile int[] relays = { 0, 1, 0, 0 };
	/** When set, every relay.set is refused. */
	public volatile boolean refuseRelays;
	/** The configuration as config.get sends it: "menu.M" to a name, "item.M.I" to "title|value". */
	public final Map<String, String> config = new ConcurrentHashMap<String, String>(Map.of("menu.1", "Network",
			"item.1.1", "HTTP Port|80", "item.1.2", "DHCP|1", "menu.2", "Record", "item.2.1", "Quality|High", "item.2.2",
			"Frame Rate|30"));

	private final Map<String, Command> commands = new ConcurrentHashMap<String, Command>();
	private final List<Socket> streams = new CopyOnWriteArrayList<Socket>();
	private final byte[][] frames;
	private final byte[] tone = new byte[1600];
	private volatile String session;
	private ServerSocket server;

	public StandInDVR(String user, String password, String... titles) throws IOException
	{
		this.user = user;
		this.password = password;
		this.titles = titles;
		playbackAndEvents();
		frames = new byte[titles.length][];
		for (int c = 1; c <= titles.length; c++)
		{
			BufferedImage image = new BufferedImage(80 * c, 60 * c, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor(c / (float) titles.length, 1, 1));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			frames[c - 1] = jpeg.toByteArray();
		}
		for (int i = 0; i < tone.length / 2; i++)
		{
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			tone[2 * i] = (byte) sample;
			tone[2 * i + 1] = (byte) (sample >> 8);
		}
		on("login.get", q -> {
			loggedIn = true;
			return "channels=" + titles.length + "\nmodel=1\nthread=1\ndualstream=1\nswitchstream=0\nrealeventfilter=" + (deviceFilter ? 1 : 0) + "\ndome."
					+ domeChannel + "=1\n" + titleLines();
		});
		on("title.get", q -> titleLines());
		on("logout.set", q -> {
			loggedIn = false;
			session = null;
			return "";
		});
		on("stream.set", q -> {
			streamStopped = q.containsKey("stop");
			if (!streamStopped)
			{
				streamChannel = Integer.parseInt(q.get("ch"));
				single = "1".equals(q.get("single"));
			}
			return "";
		});
		on("bandwidth.set", q -> {
			bandwidth = Integer.parseInt(q.get("level"));
			return "";
		});
		on("audio.set", q -> {
			audioChannel = "1".equals(q.get("on")) ? Integer.parseInt(q.get("ch")) : 0;
			return "";
		});
		on("dualstream.set", q -> {
			dualStream = "1".equals(q.get("on"));
			return "";
		});
		on("dome.set", q -> {
			dome = q.get("ch") + ":" + q.get("action") + (q.containsKey("speed") ? ":" + q.get("speed") : "");
			return "";
		});
		on("preset.set", q -> {
			preset = q.get("ch") + ":" + q.get("no");
			return "";
		});
		on("relay.get", q -> {
			StringBuilder lines = new StringBuilder();
			for (int r = 1; r <= relays.length; r++)
				lines.append("relay.").append(r).append('=').append(relays[r - 1]).append('\n');
			return lines.toString();
		});
		on("relay.set", q -> {
			if (refuseRelays)
				return null;
			relays[Integer.parseInt(q.get("no")) - 1] = Integer.parseInt(q.get("on"));
			return "";
		});
		on("config.get", q -> {
			StringBuilder lines = new StringBuilder();
			config.forEach((key, value) -> lines.append(key).append('=').append(value).append('\n'));
			return lines.toString();
		});
		on("config.set", q -> {
			q.forEach((key, value) -> {
				if (key.startsWith("item."))
					config.computeIfPresent(key, (k, old) -> old.split("\\|")[0] + "|" + value);
			});
			return "";
		});
	}

	/** Adds or replaces the command answering GET name?query. */
	public void on(String name, Command command)
	{
		commands.put(name, command);
	}

	private String titleLines()
	{
		StringBuilder lines = new StringBuilder();
		for (int c = 1; c <= titles.length; c++)
			lines.append("title.").append(c).append('=').append(titles[c - 1]).append('\n');
		return lines.toString();
	}

	/** Starts on an ephemeral port of 127.0.0.1. */
	public StandInDVR start() throws IOException
	{
		server = StandInServer.listen(0, this::serve);
		return this;
	}

	public int port()
	{
		return server.getLocalPort();
	}

	/** Ends every stream, as a DVR dropping its clients does. */
	public void dropStream()
	{
		for (Socket socket : streams)
			close(socket);
		streams.clear();
	}

	public void stop()
	{
		close(server);
		dropStream();
	}

	private static void close(java.io.Closeable closeable)
	{
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	private void serve(Socket socket)
	{
		try
		{
			InputStream in = socket.getInputStream();
			String[] line = StandInServer.readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = StandInServer.readLine(in); !h.isEmpty(); h = StandInServer.readLine(in))
				if (h.indexOf(':') > 0)
					headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			String target = line[1].replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("^/+", "");
			String name = target.split("\\?", 2)[0];
			Map<String, String> query = new HashMap<String, String>();
			if (target.contains("?"))
				for (String pair : target.substring(target.indexOf('?') + 1).split("&"))
					query.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"),
							pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], "UTF-8") : "");
			boolean basic = ("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
					.equals(headers.get("authorization"));
			String cookie = headers.getOrDefault("cookie", "");
			boolean inSession = session != null && cookie.contains("session=" + session);
			Command command = commands.get(name);
			if (!basic && !(inSession && !name.equals("login.get")))
				reply(socket, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"StandInDVR\"\r\n", "");
			else if (name.equals("stream.get"))
				stream(socket);
			else if (command == null)
				reply(socket, "404 Not Found", "", "");
			else
			{
				String body = command.run(query);
				if (body == null)
				{
					reply(socket, "403 Forbidden", "", "");
					return;
				}
				String extra = "";
				if (name.equals("login.get"))
				{
					session = UUID.randomUUID().toString();
					extra = "Set-Cookie: session=" + session + "; Path=/\r\n";
				}
				reply(socket, "200 OK", extra, body);
			}
		}
		catch (IOException | RuntimeException | InterruptedException e)
		{
			// a broken request or a dropped stream
		}
		finally
		{
			close(socket);
		}
	}

	private static void reply(Socket socket, String status, String headers, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: text/plain; charset=UTF-8\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private boolean inView(int channel)
	{
		return !streamStopped && (single ? channel == streamChannel : channel >= streamChannel && channel < streamChannel + 4);
	}

	private void stream(Socket socket) throws IOException, InterruptedException
	{
		streams.add(socket);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.writeBytes("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n");
		while (!socket.isClosed())
		{
			for (int c = 1; c <= titles.length; c++)
				if (inView(c) && playback)
					record(out, c, 3, ByteBuffer.allocate(8 + frames[c - 1].length).putLong(position()).put(frames[c - 1]).array());
				else if (inView(c))
					record(out, c, 0, frames[c - 1]);
			int audio = audioChannel;
			if (audio > 0 && inView(audio))
				record(out, audio, 1, tone);
			endFrame(out);
			out.flush();
			Thread.sleep(100);
		}
	}

	private static void record(DataOutputStream out, int channel, int type, byte[] data) throws IOException
	{
		out.writeByte(channel);
		out.writeByte(type);
		out.writeInt(data.length);
		out.write(data);
	}

	// ---- playback and events ----
	/** The recorded range in seconds (2026/01/01 00:00:00 to 06:00:30 UTC); recordEnd 0: nothing recorded. */
	public volatile long recordStart = 1767225600L, recordEnd = recordStart + 6 * 3600 + 30;
	/** The event log, newest first, as "type,channel,time" lines (M motion, A alarm, L video loss). */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	/** Whether the login offers filtering the event log on the device (realeventfilter). */
	public volatile boolean deviceFilter = true;
	/** Playing back (the recording looks like the live pictures), paused, at a speed, from a time (s). */
	public volatile boolean playback, paused;
	public volatile int speed = 1;
	public volatile long playFrom;
	private static final int[] SPEEDS = { -32, -16, -8, -4, -2, 1, 2, 4, 8, 16, 32 };
	private static final int PAGE = 10;
	/** The playback position (ms) at the moment since (ms), and whether the end frame went out. */
	private volatile long position, since;
	private volatile boolean endSent;

	/** 25 events ten minutes apart, their types and channels in turn, and the commands on them. */
	private void playbackAndEvents()
	{
		for (int i = 0; i < 25; i++)
			events.add("MAL".charAt(i % 3) + "," + (i % Math.max(titles.length, 1) + 1) + "," + (recordEnd - 600 * (i + 1)));
		on("pbtime.get", q -> recordEnd == 0 ? "" : "start=" + recordStart + "\nend=" + recordEnd + "\n");
		on("playback.set", q -> {
			String action = q.getOrDefault("action", "");
			moveTo(position());
			if (q.containsKey("stop"))
				playback = false;
			else if (q.containsKey("time"))
			{
				playFrom = Long.parseLong(q.get("time"));
				moveTo(playFrom * 1000);
				playback = true;
				paused = endSent = false;
				speed = 1;
			}
			else if (action.equals("ff") || action.equals("rew"))
				speed = SPEEDS[Math.max(0, Math.min(SPEEDS.length - 1,
						Arrays.binarySearch(SPEEDS, speed) + (action.equals("ff") ? 1 : -1)))];
			else
			{
				paused = action.equals("pause");
				if (!paused)
					speed = 1;
			}
			return "speed=" + speed + "X\n";
		});
		on("event.get", q -> {
			List<String> kept = new ArrayList<String>();
			for (String event : events)
			{
				String[] f = event.split(",");
				long time = Long.parseLong(f[2]);
				if (!deviceFilter || (!q.containsKey("ch") || f[1].equals(q.get("ch"))) && (!q.containsKey("type") || f[0].equals(q.get("type")))
						&& (!q.containsKey("end") || time >= Long.parseLong(q.get("start")) && time <= Long.parseLong(q.get("end"))))
					kept.add(event);
			}
			int page = Integer.parseInt(q.get("page"));
			StringBuilder lines = new StringBuilder("pages=" + (kept.size() + PAGE - 1) / PAGE + "\n");
			for (int i = page * PAGE; i < Math.min(kept.size(), page * PAGE + PAGE); i++)
				lines.append("event=").append(kept.get(i)).append('\n');
			return lines.toString();
		});
	}

	private long position()
	{
		return paused ? position : position + speed * (System.currentTimeMillis() - since);
	}

	private void moveTo(long ms)
	{
		since = System.currentTimeMillis();
		position = ms;
	}

	/** Once playback passes the recording's end: an end frame. */
	private void endFrame(DataOutputStream out) throws IOException
	{
		if (playback && !endSent && position() >= recordEnd * 1000)
		{
			endSent = true;
			record(out, streamChannel, 2, new byte[0]);
		}
	}

	/** Runs the DVR alone: user admin, password 1234, four channels; prints its port. */
	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		StandInDVR dvr = new StandInDVR("admin", "1234", "Gate", "Yard", "Hall", "Garage").start();
		System.out.println("StandInDVR on 127.0.0.1:" + dvr.port() + ", user admin, password 1234");
		Thread.currentThread().join();
	}
}
