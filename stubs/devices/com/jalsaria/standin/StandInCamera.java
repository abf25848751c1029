package com.jalsaria.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in IP camera for tests and runs: not a device, a plain stand-in that answers what the app's
 * own classes send, from its own state, on 127.0.0.1.
 * <ul>
 * <li>UDP search (format in com.jalsaria.utils.DeviceSearchThread): answers "JalsaRia,01" with
 * "JalsaRia,02,model,proj,name,ip,port,netmask,gateway,dns,mac,dev" from its state, and applies a
 * "JalsaRia,03,...,mac,dev,dhcp|static" command whose mac is its own (ip, netmask, gateway, dns, boot
 * protocol).</li>
 * <li>HTTP/1.1 (one request a connection): "cgi-bin/admin/param.cgi?action=list&group=A.B&group=..."
 * with basic auth (wrong or no credentials: 401) answers "Group.Key=value" lines of its state whose
 * key is a group or lies under it; "info.get?MAC", without auth (the QR code screen asks before it
 * knows the account), answers the MAC. With basic auth too, the PTZ CGI (format in
 * com.jalsaria.utils.ipcam.IPCamDomeAction) "cgi-bin/com/ptz.cgi?move=|zoom=|focus=|gotopreset=|autofocus="
 * keeps its PTZ state (refused by HTTP 500 while refuseMoves is set, for moves) and "?info=1" answers
 * the PTZ state lines; "cgi-bin/videoctrl.cgi?rotate=normal|flip|mirror|rotate" sets the orientation.
 * Request targets may come with or without a leading slash.
 * Further paths join the same port by addHandler(pathPrefix, handler).</li>
 * </ul>
 * The state is a map of "Group.Key" to value (see the constants); get/set read and change it.
 */
public class StandInCamera
{
	public static final String MODEL = "Brand.ProdNbr";
	public static final String PROJ = "Brand.Project";
	public static final String DEV = "Brand.Device";
	public static final String NAME = "Network.HostName";
	public static final String IP = "Network.IPAddress";
	public static final String PORT = "Network.HTTP.Port";
	public static final String NETMASK = "Network.SubnetMask";
	public static final String GATEWAY = "Network.DefaultRouter";
	public static final String DNS = "Network.DNS";
	public static final String MAC = "Network.MAC";
	public static final String BOOT_PROTO = "Network.BootProto";
	public static final String RTSP_PORT = "Network.RTSP.Port";
	public static final String FIRMWARE = "Properties.Firmware.Version";
	public static final String PTZ = "Properties.PTZ.PTZ";
	/** PTZ state: pan/tilt up, down, left, right or stop; zoom in, out or stop; focus near, far or stop. */
	public static final String PTZ_MOVE = "PTZ.Move";
	public static final String PTZ_ZOOM = "PTZ.Zoom";
	public static final String PTZ_FOCUS = "PTZ.Focus";
	/** The last preset gone to, "" before any. */
	public static final String PTZ_PRESET = "PTZ.Preset";
	/** How many autofocus requests came. */
	public static final String PTZ_AUTOFOCUS = "PTZ.AutoFocusRequests";
	/** Video orientation: normal, flip, mirror or rotate. */
	public static final String ROTATE = "Video.Rotate";

	/** One HTTP request; path is the target's path without leading slash, query may be "". */
	public static class Request
	{
		public String method, target, path, query;
		public Map<String, String> headers = new LinkedHashMap<String, String>(); // lower-case names
		public byte[] body;
		/** True when the request carried the camera's user name and password by basic auth. */
		public boolean authorized;
	}

	public static class Reply
	{
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Reply(int status, String contentType, byte[] body)
		{
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Reply text(int status, String text)
		{
			return new Reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public interface Handler
	{
		Reply handle(Request request) throws IOException;
	}

	public final String user;
	public final String password;
	private final Map<String, String> state = new LinkedHashMap<String, String>();
	private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
	private DatagramSocket udp;
	private ServerSocket http;
	private volatile boolean bRefuseMoves = false;

	public StandInCamera(String user, String password)
	{
		this.user = user;
		this.password = password;
		state.put(MODEL, "IPCAM-100");
		state.put(PROJ, "P01");
		state.put(DEV, "1");
		state.put(NAME, "StandInCam");
		state.put(IP, "127.0.0.1");
		state.put(PORT, "0");
		state.put(NETMASK, "255.0.0.0");
		state.put(GATEWAY, "127.0.0.1");
		state.put(DNS, "127.0.0.1");
		state.put(MAC, "00:1A:2B:3C:4D:5E");
		state.put(BOOT_PROTO, "dhcp");
		state.put(RTSP_PORT, "554");
		state.put(FIRMWARE, "1.0.0");
		state.put(PTZ, "yes");
		state.put(PTZ_MOVE, "stop");
		state.put(PTZ_ZOOM, "stop");
		state.put(PTZ_FOCUS, "stop");
		state.put(PTZ_PRESET, "");
		state.put(PTZ_AUTOFOCUS, "0");
		state.put(ROTATE, "normal");
		addHandler("cgi-bin/admin/param.cgi", new Handler()
		{
			@Override
			public Reply handle(Request request)
			{
				if (!request.authorized)
					return Reply.text(401, "Unauthorized\r\n");
				StringBuilder sb = new StringBuilder();
				for (String pair : request.query.split("&"))
				{
					if (!pair.startsWith("group="))
						continue;
					String group = pair.substring(6);
					synchronized (StandInCamera.this)
					{
						for (Map.Entry<String, String> e : state.entrySet())
						{
							if (e.getKey().equals(group) || e.getKey().startsWith(group + "."))
								sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
						}
					}
				}
				return Reply.text(200, sb.toString());
			}
		});
		addHandler("cgi-bin/com/ptz.cgi", new Handler()
		{
			@Override
			public Reply handle(Request request)
			{
				if (!request.authorized)
					return Reply.text(401, "Unauthorized\r\n");
				String[] kv = request.query.split("=", 2);
				String value = kv.length < 2 ? "" : kv[1];
				if (kv[0].equals("info"))
					return Reply.text(200, PTZ_MOVE + "=" + get(PTZ_MOVE) + "\r\n" + PTZ_ZOOM + "=" + get(PTZ_ZOOM) + "\r\n"
							+ PTZ_FOCUS + "=" + get(PTZ_FOCUS) + "\r\n" + PTZ_PRESET + "=" + get(PTZ_PRESET) + "\r\n");
				if (kv[0].equals("gotopreset") && value.matches("\\d+"))
					set(PTZ_PRESET, value);
				else if (kv[0].equals("autofocus") && value.matches("on|pushaf"))
					countAutoFocus();
				else if (!move(kv[0].equals("move") ? PTZ_MOVE : kv[0].equals("zoom") ? PTZ_ZOOM : kv[0].equals("focus") ? PTZ_FOCUS : "", value))
					return Reply.text(bRefuseMoves ? 500 : 400, "Refused\r\n");
				return Reply.text(200, "OK\r\n");
			}
		});
		addHandler("cgi-bin/videoctrl.cgi", new Handler()
		{
			@Override
			public Reply handle(Request request)
			{
				if (!request.authorized)
					return Reply.text(401, "Unauthorized\r\n");
				if (!request.query.matches("rotate=(normal|flip|mirror|rotate)"))
					return Reply.text(400, "Bad Request\r\n");
				set(ROTATE, request.query.substring(7));
				return Reply.text(200, "OK\r\n");
			}
		});
		addHandler("info.get", new Handler()
		{
			@Override
			public Reply handle(Request request)
			{
				return request.query.equals("MAC") ? Reply.text(200, get(MAC)) : Reply.text(404, "Not Found\r\n");
			}
		});
	}

	public StandInCamera()
	{
		this("Admin", "1234");
	}

	public synchronized String get(String key)
	{
		return state.get(key);
	}

	public synchronized void set(String key, String value)
	{
		state.put(key, value);
	}

	/** From now on, moves (pan, tilt, zoom, focus) are refused; stops are still taken. */
	public void refuseMoves()
	{
		bRefuseMoves = true;
	}

	/**
	 * Sets a PTZ axis (PTZ_MOVE, PTZ_ZOOM or PTZ_FOCUS) to a direction it knows, or to "stop";
	 * false when the axis or direction is unknown, or when a move is refused.
	 */
	synchronized boolean move(String axis, String direction)
	{
		String allowed = axis.equals(PTZ_MOVE) ? "up|down|left|right" : axis.equals(PTZ_ZOOM) ? "in|out" : axis.equals(PTZ_FOCUS) ? "near|far" : null;
		if (allowed == null || !direction.matches("stop|" + allowed) || (bRefuseMoves && !direction.equals("stop")))
			return false;
		state.put(axis, direction);
		return true;
	}

	synchronized void countAutoFocus()
	{
		state.put(PTZ_AUTOFOCUS, Integer.toString(Integer.parseInt(state.get(PTZ_AUTOFOCUS)) + 1));
	}

	/** Routes requests whose path (without leading slash) starts with pathPrefix to handler; the longest prefix wins. */
	public synchronized void addHandler(String pathPrefix, Handler handler)
	{
		handlers.put(pathPrefix.startsWith("/") ? pathPrefix.substring(1) : pathPrefix, handler);
	}

	/** Starts on 127.0.0.1 with ephemeral ports. */
	public StandInCamera start() throws IOException
	{
		return start(0, 0);
	}

	/** Starts on 127.0.0.1; a port of 0 is ephemeral. */
	public StandInCamera start(int searchPort, int httpPort) throws IOException
	{
		udp = new DatagramSocket(searchPort, InetAddress.getByName("127.0.0.1"));
		http = StandInServer.listen(httpPort, this::serveHttp);
		set(PORT, Integer.toString(http.getLocalPort()));
		StandInServer.daemon(this::serveSearch);
		return this;
	}

	public void stop()
	{
		if (udp != null)
			udp.close();
		try
		{
			if (http != null)
				http.close();
		}
		catch (IOException e)
		{
		}
	}

	public int getSearchPort()
	{
		return udp.getLocalPort();
	}

	public int getHttpPort()
	{
		return http.getLocalPort();
	}

	private void serveSearch()
	{
		byte[] buf = new byte[1500];
		while (!udp.isClosed())
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udp.receive(packet);
				String[] f = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().split(",", -1);
				if (f.length == 2 && f[0].equals("JalsaRia") && f[1].equals("01"))
				{
					byte[] answer = searchAnswer().getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
				else if (f.length == 13 && f[0].equals("JalsaRia") && f[1].equals("03"))
				{
					synchronized (this)
					{
						if (f[10].equalsIgnoreCase(state.get(MAC)))
						{
							state.put(IP, f[5]);
							state.put(NETMASK, f[7]);
							state.put(GATEWAY, f[8]);
							state.put(DNS, f[9]);
							state.put(BOOT_PROTO, f[12]);
						}
					}
				}
			}
			catch (IOException e)
			{
				// closed by stop, or one bad packet
			}
		}
	}

	private synchronized String searchAnswer()
	{
		StringBuilder sb = new StringBuilder("JalsaRia,02");
		for (String key : new String[] { MODEL, PROJ, NAME, IP, PORT, NETMASK, GATEWAY, DNS, MAC, DEV })
			sb.append(',').append(state.get(key));
		return sb.toString();
	}

	private void serveHttp(Socket s)
	{
		try (Socket socket = s)
		{
			InputStream in = socket.getInputStream();
			Request r = new Request();
			String[] line = StandInServer.readLine(in).split(" ");
			if (line.length < 2)
				return;
			r.method = line[0];
			r.target = line[1];
			for (String h = StandInServer.readLine(in); !h.isEmpty(); h = StandInServer.readLine(in))
			{
				int colon = h.indexOf(':');
				if (colon > 0)
					r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
			r.body = in.readNBytes(length);
			String path = r.target.replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("^/+", "");
			int q = path.indexOf('?');
			r.path = q < 0 ? path : path.substring(0, q);
			r.query = q < 0 ? "" : path.substring(q + 1);
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			r.authorized = expected.equals(r.headers.get("authorization"));
			Handler handler = null;
			int longest = 0;
			synchronized (this)
			{
				for (Map.Entry<String, Handler> e : handlers.entrySet())
				{
					if (r.path.startsWith(e.getKey()) && e.getKey().length() >= longest)
					{
						handler = e.getValue();
						longest = e.getKey().length();
					}
				}
			}
			Reply reply = handler == null ? Reply.text(404, "Not Found\r\n") : handler.handle(r);
			StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\n");
			if (reply.status == 401)
				head.append("WWW-Authenticate: Basic realm=\"StandInCamera\"\r\n");
			head.append("Content-Type: ").append(reply.contentType).append("\r\n");
			head.append("Content-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply.body);
			out.flush();
		}
		catch (IOException | RuntimeException e)
		{
			// a broken request is dropped
		}
	}

	/** Runs the camera alone: args [searchPort [httpPort]] (default ephemeral); prints its ports. */
	public static void main(String[] args) throws Exception
	{
		StandInCamera camera = new StandInCamera().start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("StandInCamera on 127.0.0.1: search port " + camera.getSearchPort() + ", HTTP port "
				+ camera.getHttpPort() + ", user " + camera.user + ", password " + camera.password);
		Thread.currentThread().join();
	}
}
