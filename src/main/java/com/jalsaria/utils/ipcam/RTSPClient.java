package com.jalsaria.utils.ipcam;

import android.util.Base64;

import com.jalsaria.model.IPCamInfo;
import com.jalsaria.utils.AudioPlayer;
import com.jalsaria.view.ChannelView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plays an IP camera's RTSP stream (RFC 2326) into a ChannelView and an AudioPlayer: DESCRIBE,
 * SETUP of the video (and audio) track with RTP interleaved on the RTSP connection (channels 0-1
 * video, 2-3 audio), PLAY, then '$' frames until stop sends TEARDOWN. A 401 is answered once with
 * Basic or Digest (RFC 2617) credentials. Video is RTP/JPEG (RFC 2435): the fragments of a frame
 * are joined behind a rebuilt JPEG header (quantization tables from Q, or carried in-band when
 * Q >= 128) and the whole JPEG goes to the view. Audio is PCMU (G.711 u-law), decoded to 16-bit
 * PCM for the player while audio is enabled.
 */
public class RTSPClient implements Runnable
{
	/** The standard Huffman tables (ITU T.81 Annex K.3) as one DHT segment body, in hex. */
	private static final String STD_HUFFMAN =
		"0000010501010101010100000000000000000102030405060708090a0b"
		+ "100002010303020403050504040000017d01020300041105122131410613516107227114328191a1082342b1c11552d1f024"
		+ "33627282090a161718191a25262728292a3435363738393a434445464748494a535455565758595a636465666768696a7374"
		+ "75767778797a838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9ca"
		+ "d2d3d4d5d6d7d8d9dae1e2e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8f9fa"
		+ "0100030101010101010101010000000000000102030405060708090a0b"
		+ "1100020102040403040705040400010277000102031104052131061241510761711322328108144291a1b1c109233352f015"
		+ "6272d10a162434e125f11718191a262728292a35363738393a434445464748494a535455565758595a636465666768696a73"
		+ "7475767778797a82838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8"
		+ "c9cad2d3d4d5d6d7d8d9dae2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8f9fa";

	/** The example quantization tables of ITU T.81 Annex K.1, in natural order. */
	private static final int[] LUMA_QUANT = {
		16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
		14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
		18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
		49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99 };
	private static final int[] CHROMA_QUANT_CORNER = { 17, 18, 24, 47, 18, 21, 26, 66, 24, 26, 56, 99, 47, 66, 99, 99 };

	private ChannelView view;
	private AudioPlayer audioPlayer;
	private int siteIndex;
	private IPCamInfo info;
	private String url;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private int cseq = 0;
	private volatile String session;
	private String challenge;
	private volatile boolean bAudio = false;
	private volatile boolean bStopped = false;

	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private int nextFragment = -1;
	private byte[] qTables;

	public RTSPClient(ChannelView view, AudioPlayer audioPlayer, int siteIndex)
	{
		this.view = view;
		this.audioPlayer = audioPlayer;
		this.siteIndex = siteIndex;
	}

	public void initWithInfo(IPCamInfo info)
	{
		this.info = info;
	}

	/** One camera fills its view: nothing to choose. */
	public void setFullScreen(int index, boolean bFull)
	{
	}

	public void enableAudio(boolean bEnable, int index)
	{
		bAudio = bEnable;
	}

	public int getSiteIndex()
	{
		return siteIndex;
	}

	/** Hands the microphone PCM to the view, which the two-way audio path sends from. */
	public void twowayAudio(byte[] pcm, int siteIndex)
	{
		view.putTwowayAudio(pcm);
	}

	/** Ends the stream: TEARDOWN, then the connection closes (off the calling thread). */
	public void stop()
	{
		bStopped = true;
		new Thread(new Runnable() {
			@Override public void run() {
				teardown();
			}
		}).start();
	}

	/**
	 * Ends the session and closes the connection. Both the stopping thread and the reading thread
	 * call it, whichever comes first; the TEARDOWN is sent once, before the socket closes.
	 */
	private synchronized void teardown()
	{
		try {
			if (session != null)
				send("TEARDOWN", url, "");
		} catch (IOException e) {
		}
		session = null;
		close();
	}

	@Override
	public void run()
	{
		try {
			URI uri = new URI(info.getStreamUri());
			url = info.getStreamUri();
			socket = new Socket();
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 5000);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
			Map<String, String> describe = request("DESCRIBE", url, "Accept: application/sdp\r\n");
			String base = describe.containsKey("content-base") ? describe.get("content-base") : url;
			String videoTrack = null, audioTrack = null, media = "";
			for (String line : describe.get("").split("\r?\n")) {
				if (line.startsWith("m="))
					media = line.substring(2, line.indexOf(' '));
				else if (line.startsWith("a=control:") && media.equals("video"))
					videoTrack = track(base, line.substring(10));
				else if (line.startsWith("a=control:") && media.equals("audio"))
					audioTrack = track(base, line.substring(10));
			}
			session = request("SETUP", videoTrack, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n").get("session").split(";")[0];
			if (audioTrack != null)
				request("SETUP", audioTrack, "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n");
			url = base;
			request("PLAY", url, "Range: npt=0.000-\r\n");
			byte[] packet = new byte[65536];
			while (!bStopped) {
				if (in.readUnsignedByte() != '$')
					continue;
				int channel = in.readUnsignedByte();
				int length = in.readUnsignedShort();
				in.readFully(packet, 0, length);
				if (channel == 0)
					onRtp(packet, length, true);
				else if (channel == 2 && bAudio)
					onRtp(packet, length, false);
			}
		} catch (Exception e) {
		} finally {
			if (bStopped)
				teardown();
			else
				close();
		}
	}

	private static String track(String base, String control)
	{
		if (control.startsWith("rtsp://"))
			return control;
		if (control.equals("*"))
			return base;
		return base + (base.endsWith("/") ? "" : "/") + control;
	}

	private synchronized void close()
	{
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	private synchronized void send(String method, String target, String headers) throws IOException
	{
		String request = method + " " + target + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n"
				+ (session != null ? "Session: " + session + "\r\n" : "") + authorization(method, target)
				+ headers + "\r\n";
		out.write(request.getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * Sends a request and reads its reply: headers by lower-case name, the body under "". A 401
	 * is retried once with credentials; any other status than 200 throws.
	 */
	private Map<String, String> request(String method, String target, String headers) throws IOException
	{
		send(method, target, headers);
		Map<String, String> reply = new HashMap<String, String>();
		String status = readLine();
		for (String line = readLine(); line.length() > 0; line = readLine()) {
			int colon = line.indexOf(':');
			String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
			if (!(name.equals("www-authenticate") && String.valueOf(reply.get(name)).startsWith("Digest")))
				reply.put(name, line.substring(colon + 1).trim());
		}
		byte[] body = new byte[reply.containsKey("content-length") ? Integer.parseInt(reply.get("content-length")) : 0];
		in.readFully(body);
		reply.put("", new String(body, "UTF-8"));
		if (status.contains(" 401 ") && challenge == null && reply.containsKey("www-authenticate")) {
			challenge = reply.get("www-authenticate");
			return request(method, target, headers);
		}
		if (!status.contains(" 200 "))
			throw new IOException(method + ": " + status);
		return reply;
	}

	private String readLine() throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte())
			if (c != '\r')
				line.append((char)c);
		return line.toString();
	}

	private String authorization(String method, String target)
	{
		if (challenge == null)
			return "";
		String user = info.getUsername(), password = info.getPassword();
		if (challenge.startsWith("Basic"))
			return "Authorization: Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP) + "\r\n";
		String realm = param(challenge, "realm"), nonce = param(challenge, "nonce");
		String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + target));
		return "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
				+ "\", uri=\"" + target + "\", response=\"" + response + "\"\r\n";
	}

	private static String param(String header, String name)
	{
		int start = header.indexOf(name + "=\"") + name.length() + 2;
		return header.substring(start, header.indexOf('"', start));
	}

	private static String md5(String s)
	{
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** One RTP packet (RFC 3550): past its header to the video or audio payload. */
	private void onRtp(byte[] p, int length, boolean bVideo)
	{
		int offset = 12 + 4 * (p[0] & 0x0f);
		if ((p[0] & 0x10) != 0)
			offset += 4 + 4 * u16(p, offset + 2);
		int end = (p[0] & 0x20) != 0 ? length - (p[length - 1] & 0xff) : length;
		if (bVideo)
			onJpeg(p, offset, end, (p[1] & 0x80) != 0);
		else {
			byte[] pcm = new byte[2 * (end - offset)];
			for (int i = offset; i < end; i++) {
				int sample = ulawToLinear(p[i]);
				pcm[2 * (i - offset)] = (byte)sample;
				pcm[2 * (i - offset) + 1] = (byte)(sample >> 8);
			}
			audioPlayer.write(pcm, pcm.length);
		}
	}

	/** One RTP/JPEG payload (RFC 2435); the packet with the marker bit ends the frame. */
	private void onJpeg(byte[] p, int offset, int end, boolean bLast)
	{
		int fragment = (u16(p, offset + 1) << 8) | (p[offset + 3] & 0xff);
		int type = p[offset + 4] & 0xff, q = p[offset + 5] & 0xff;
		int width = (p[offset + 6] & 0xff) * 8, height = (p[offset + 7] & 0xff) * 8;
		offset += 8;
		int restartInterval = 0;
		if (type >= 64) {
			restartInterval = u16(p, offset);
			offset += 4;
		}
		if (fragment == 0) {
			if (q >= 128) {
				int tableLength = u16(p, offset + 2);
				if (tableLength > 0) {
					qTables = new byte[tableLength];
					System.arraycopy(p, offset + 4, qTables, 0, tableLength);
				}
				offset += 4 + tableLength;
			}
			frame.reset();
			byte[] header = makeJpegHeader(type & 63, width, height, q >= 128 ? qTables : makeQTables(q), restartInterval);
			frame.write(header, 0, header.length);
			nextFragment = 0;
		}
		if (fragment != nextFragment)
			return;
		frame.write(p, offset, end - offset);
		nextFragment += end - offset;
		if (bLast) {
			frame.write(0xff);
			frame.write(0xd9);
			nextFragment = -1;
			view.onFrame(frame.toByteArray());
		}
	}

	private static int u16(byte[] p, int offset)
	{
		return ((p[offset] & 0xff) << 8) | (p[offset + 1] & 0xff);
	}

	/** G.711 u-law to 16-bit linear. */
	static int ulawToLinear(byte ulaw)
	{
		int u = ~ulaw & 0xff;
		int magnitude = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84;
	}

	/**
	 * The luminance and chrominance tables for a Q of 1-127 (RFC 2435 section 4.2), in zigzag
	 * order: the Annex K tables scaled by 5000/Q below Q 50, else by 200 - 2Q, in percent.
	 */
	static byte[] makeQTables(int q)
	{
		int factor = Math.max(1, Math.min(99, q));
		int scale = factor < 50 ? 5000 / factor : 200 - factor * 2;
		byte[] tables = new byte[128];
		int i = 0;
		for (int sum = 0; sum < 15; sum++)
			for (int k = 0; k <= sum; k++) {
				int row = sum % 2 == 0 ? sum - k : k, col = sum - row;
				if (row > 7 || col > 7)
					continue;
				int chroma = row < 4 && col < 4 ? CHROMA_QUANT_CORNER[row * 4 + col] : 99;
				tables[i] = (byte)Math.max(1, Math.min(255, (LUMA_QUANT[row * 8 + col] * scale + 50) / 100));
				tables[64 + i++] = (byte)Math.max(1, Math.min(255, (chroma * scale + 50) / 100));
			}
		return tables;
	}

	/**
	 * The JPEG header of an RFC 2435 frame: SOI, DQT, DRI when restarts are used, baseline SOF of
	 * three components (type 0 is 4:2:2, type 1 is 4:2:0), the standard DHT, SOS.
	 */
	static byte[] makeJpegHeader(int type, int width, int height, byte[] tables, int restartInterval)
	{
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		write(h, new int[] { 0xff, 0xd8 });
		int count = tables.length / 64;
		for (int t = 0; t < count; t++) {
			write(h, new int[] { 0xff, 0xdb, 0, 67, t });
			h.write(tables, t * 64, 64);
		}
		if (restartInterval > 0)
			write(h, new int[] { 0xff, 0xdd, 0, 4, restartInterval >> 8, restartInterval & 0xff });
		int chromaTable = count > 1 ? 1 : 0;
		write(h, new int[] { 0xff, 0xc0, 0, 17, 8, height >> 8, height & 0xff, width >> 8, width & 0xff, 3,
				1, type == 0 ? 0x21 : 0x22, 0, 2, 0x11, chromaTable, 3, 0x11, chromaTable });
		write(h, new int[] { 0xff, 0xc4, (STD_HUFFMAN.length() / 2 + 2) >> 8, (STD_HUFFMAN.length() / 2 + 2) & 0xff });
		for (int i = 0; i < STD_HUFFMAN.length(); i += 2)
			h.write(Integer.parseInt(STD_HUFFMAN.substring(i, i + 2), 16));
		write(h, new int[] { 0xff, 0xda, 0, 12, 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0 });
		return h.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, int[] bytes)
	{
		for (int b : bytes)
			out.write(b);
	}
}
