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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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
 * (channel C is 80*C x 60*C pixels, in its own colour) and, while audio is on, 100 ms of a PCM tone
 * of the audio channel. Its public fields hold the state that the commands set; on(name, command)
 * adds or replaces a command, so further requests join the same port.
 */
public class StandInDVR
{
	/** One command: the query's parameters in, the reply body ("key=value" lines) out. */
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
			return "channels=" + titles.length + "\nmodel=1\nthread=1\ndualstream=1\nswitchstream=0\nrealeventfilter=1\ndome."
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
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!server.isClosed())
			{
				try
				{
					Socket socket = server.accept();
					daemon(() -> serve(socket));
				}
				catch (IOException e)
				{
					// closed by stop
				}
			}
		});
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

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket)
	{
		try
		{
			InputStream in = socket.getInputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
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
				if (inView(c))
					record(out, c, 0, frames[c - 1]);
			int audio = audioChannel;
			if (audio > 0 && inView(audio))
				record(out, audio, 1, tone);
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

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString(StandardCharsets.ISO_8859_1);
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
