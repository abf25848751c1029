package com.jalsaria.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in RTSP server of the stand-in IP camera, for tests and runs: not a device, a plain stand-in
 * that answers what com.jalsaria.utils.ipcam.RTSPClient sends, on 127.0.0.1. RTSP 1.0 (RFC 2326):
 * OPTIONS, DESCRIBE (SDP: video JPEG payload 26, audio PCMU payload 0), SETUP (RTP over the RTSP
 * connection, interleaved), PLAY, TEARDOWN; every request but OPTIONS needs Digest credentials
 * (RFC 2617, realm "StandInRtsp", no qop), else 401. After PLAY it sends ten times a second a JPEG
 * frame it draws (a bar that moves on a background whose blue changes) as RFC 2435 RTP/JPEG, type 1, Q 255 with the encoder's tables
 * in-band, and 100 ms of a 400 Hz tone (amplitude 8000) as PCMU.
 */
public class StandInRtsp
{
	public static final int TONE_AMPLITUDE = 8000;

	private final String user;
	private final String password;
	private final int width;
	private final int height;
	private final String nonce = Long.toHexString(System.nanoTime());
	private ServerSocket server;
	private volatile boolean bStreaming = true;
	private volatile boolean bTeardownSeen = false;

	/** width and height are multiples of 16. */
	public StandInRtsp(String user, String password, int width, int height)
	{
		this.user = user;
		this.password = password;
		this.width = width;
		this.height = height;
	}

	/** Starts on 127.0.0.1 with an ephemeral port. */
	public StandInRtsp start() throws IOException
	{
		server = StandInServer.listen(0, this::serve);
		return this;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public String getUri()
	{
		return "rtsp://127.0.0.1:" + getPort() + "/stream1";
	}

	/** The stream stops: no more packets, the connection stays open, as a camera that hangs. */
	public void stopStream()
	{
		bStreaming = false;
	}

	public boolean isTeardownSeen()
	{
		return bTeardownSeen;
	}

	public void stop()
	{
		bStreaming = false;
		try
		{
			server.close();
		}
		catch (IOException e)
		{
		}
	}

	private void serve(Socket s)
	{
		try (Socket socket = s)
		{
			InputStream in = socket.getInputStream();
			final OutputStream out = socket.getOutputStream();
			String session = Long.toString(System.nanoTime() & 0xffffff);
			while (true)
			{
				String[] line = StandInServer.readLine(in).split(" ");
				if (line.length < 3)
					return;
				Map<String, String> headers = new HashMap<String, String>();
				for (String h = StandInServer.readLine(in); !h.isEmpty(); h = StandInServer.readLine(in))
				{
					int colon = h.indexOf(':');
					headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
				}
				in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
				String method = line[0], reply = "", body = "";
				if (!method.equals("OPTIONS") && !authorized(method, headers.get("authorization")))
					reply = "RTSP/1.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"StandInRtsp\", nonce=\"" + nonce + "\"\r\n";
				else if (method.equals("OPTIONS"))
					reply = "RTSP/1.0 200 OK\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
				else if (method.equals("DESCRIBE"))
				{
					body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=StandInRtsp\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
							+ "m=video 0 RTP/AVP 26\r\na=control:trackID=0\r\nm=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
							+ "a=control:trackID=1\r\n";
					reply = "RTSP/1.0 200 OK\r\nContent-Base: " + getUri() + "/\r\nContent-Type: application/sdp\r\n";
				}
				else if (method.equals("SETUP"))
					reply = "RTSP/1.0 200 OK\r\nTransport: " + headers.get("transport") + "\r\nSession: " + session + ";timeout=60\r\n";
				else if (method.equals("PLAY"))
					reply = "RTSP/1.0 200 OK\r\nSession: " + session + "\r\n";
				else if (method.equals("TEARDOWN"))
				{
					bTeardownSeen = true;
					reply = "RTSP/1.0 200 OK\r\n";
				}
				else
					reply = "RTSP/1.0 501 Not Implemented\r\n";
				byte[] content = body.getBytes(StandardCharsets.UTF_8);
				synchronized (out)
				{
					out.write((reply + "CSeq: " + headers.get("cseq") + "\r\nContent-Length: " + content.length + "\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
					out.write(content);
					out.flush();
				}
				if (method.equals("TEARDOWN"))
					return;
				if (method.equals("PLAY") && reply.contains(" 200 "))
					StandInServer.daemon(new Runnable()
					{
						@Override
						public void run()
						{
							send(out);
						}
					});
			}
		}
		catch (IOException | RuntimeException e)
		{
			// the client went away
		}
	}

	private boolean authorized(String method, String authorization)
	{
		if (authorization == null || !authorization.startsWith("Digest "))
			return false;
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
		while (m.find())
			p.put(m.group(1), m.group(2));
		String ha1 = md5(user + ":StandInRtsp:" + password), ha2 = md5(method + ":" + p.get("uri"));
		return user.equals(p.get("username")) && nonce.equals(p.get("nonce"))
				&& md5(ha1 + ":" + nonce + ":" + ha2).equals(p.get("response"));
	}

	private static String md5(String s)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Sends video and audio every 100 ms until the stream stops or the client goes. */
	private void send(OutputStream out)
	{
		try
		{
			for (int n = 0; bStreaming; n++)
			{
				sendJpeg(out, n, drawFrame(n));
				byte[] tone = new byte[800];
				for (int i = 0; i < tone.length; i++)
					tone[i] = ulaw((int) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * 400 * (n * 800 + i) / 8000.0)));
				rtp(out, 2, 0, true, n, n * 800, tone, tone.length);
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the client went away
		}
	}

	private byte[] drawFrame(int n) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 90, n % 256));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.YELLOW);
		g.fillRect((n * 16) % width, 0, 16, height);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** Splits a baseline JPEG into its quantization tables and scan, and sends it as RTP/JPEG. */
	private void sendJpeg(OutputStream out, int n, byte[] jpeg) throws IOException
	{
		ByteArrayOutputStream tables = new ByteArrayOutputStream();
		int p = 2;
		while ((jpeg[p + 1] & 0xff) != 0xda)
		{
			int length = ((jpeg[p + 2] & 0xff) << 8) | (jpeg[p + 3] & 0xff);
			if ((jpeg[p + 1] & 0xff) == 0xdb)
				for (int t = p + 4; t < p + 2 + length; t += 65)
					tables.write(jpeg, t + 1, 64);
			p += 2 + length;
		}
		int scan = p + 2 + (((jpeg[p + 2] & 0xff) << 8) | (jpeg[p + 3] & 0xff));
		int scanEnd = jpeg.length - 2;
		for (int offset = scan; offset < scanEnd; offset += 1200)
		{
			int fragment = offset - scan, size = Math.min(1200, scanEnd - offset);
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			payload.write(new byte[] { 0, (byte) (fragment >> 16), (byte) (fragment >> 8), (byte) fragment, 1, (byte) 255,
					(byte) (width / 8), (byte) (height / 8) });
			if (fragment == 0)
			{
				payload.write(new byte[] { 0, 0, (byte) (tables.size() >> 8), (byte) tables.size() });
				tables.writeTo(payload);
			}
			payload.write(jpeg, offset, size);
			rtp(out, 0, 26, offset + size == scanEnd, n, n * 9000, payload.toByteArray(), payload.size());
		}
	}

	private void rtp(OutputStream out, int channel, int payloadType, boolean marker, int seq, int timestamp, byte[] data,
			int length) throws IOException
	{
		byte[] head = { '$', (byte) channel, (byte) ((length + 12) >> 8), (byte) (length + 12), (byte) 0x80,
				(byte) ((marker ? 0x80 : 0) | payloadType), (byte) (seq >> 8), (byte) seq, (byte) (timestamp >> 24),
				(byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp, 0, 0, 0, (byte) (channel + 1) };
		synchronized (out)
		{
			out.write(head);
			out.write(data, 0, length);
			out.flush();
		}
	}

	/** 16-bit linear to G.711 u-law. */
	private static byte ulaw(int sample)
	{
		int sign = sample < 0 ? 0x80 : 0;
		int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		return (byte) ~(sign | (exponent << 4) | ((magnitude >> (exponent + 3)) & 0x0f));
	}

	/** Runs the RTSP server alone: args [user password]; prints its URI. */
	public static void main(String[] args) throws Exception
	{
		StandInRtsp rtsp = new StandInRtsp(args.length > 1 ? args[0] : "Admin", args.length > 1 ? args[1] : "1234", 320, 240)
				.start();
		System.out.println("StandInRtsp at " + rtsp.getUri());
		Thread.currentThread().join();
	}
}
