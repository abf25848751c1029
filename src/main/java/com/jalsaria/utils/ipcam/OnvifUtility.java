package com.jalsaria.utils.ipcam;

import android.util.Base64;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Logs in to an IP camera by ONVIF and finds its stream. Each request is a SOAP 1.2 envelope sent
 * by HTTP POST (application/soap+xml) with a WS-Security UsernameToken whose PasswordDigest is
 * Base64(SHA1(nonce + created + password)). The device service is at
 * http://address:port/onvif/device_service; the media, PTZ and imaging service addresses come from
 * GetCapabilities.
 *
 * Login runs on its own thread: GetDeviceInformation (firmware reported as
 * onSuccess(TYPE_DEVICE_INFO, version)), GetCapabilities, GetProfiles (first profile), GetStreamUri,
 * GetSystemDateAndTime, then onSuccess(TYPE_STREAM_URI, rtspUri). With the Honeywell customisation
 * on, a camera of another manufacturer is onFailed(TYPE_DEVICE_INFO, ERROR_UNSUPPORT). A refused
 * request (HTTP error, SOAP fault) is onFailed(TYPE_LOGIN, ERROR_AUTH_FAILED), no connection
 * ERROR_CONNECT_FAILED, an unreadable reply ERROR_BAD_REPLY.
 */
public class OnvifUtility
{
	public static final int TYPE_LOGIN = 24;
	public static final int TYPE_DEVICE_INFO = 25;
	public static final int TYPE_STREAM_URI = 29;

	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-";
	private static final String NAMESPACES = " xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
			+ " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
			+ " xmlns:tt=\"http://www.onvif.org/ver10/schema\""
			+ " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\""
			+ " xmlns:timg=\"http://www.onvif.org/ver20/imaging/wsdl\"";

	private IHttpRequestCallback callback;
	private boolean bCustomizeHoneyWell = false;
	private String username;
	private String password;
	private String deviceAddr;
	private String ptzAddr;
	private String imagingAddr;
	private String profileToken;
	private String videoSourceToken;
	private int codec = 0;
	private long timeZoneOffset = 0;

	public OnvifUtility(IHttpRequestCallback callback)
	{
		this.callback = callback;
	}

	public void setIsCustomizeHoneyWell(boolean bCustomize)
	{
		bCustomizeHoneyWell = bCustomize;
	}

	public void SetHostInfo(String username, String password, String address, int port)
	{
		this.username = username;
		this.password = password;
		deviceAddr = "http://" + address + ":" + port + "/onvif/device_service";
	}

	public void Login()
	{
		new Thread(new Runnable() {
			@Override public void run() {
				doLogin();
			}
		}).start();
	}

	private void doLogin()
	{
		try {
			Element info = sendSoap(deviceAddr, "<tds:GetDeviceInformation/>");
			String manufacturer = text(info, "Manufacturer");
			callback.onSuccess(TYPE_DEVICE_INFO, text(info, "FirmwareVersion"));
			if (bCustomizeHoneyWell && !String.valueOf(manufacturer).toLowerCase(Locale.US).contains("honeywell")) {
				callback.onFailed(TYPE_DEVICE_INFO, ErrorEnum.ERROR_UNSUPPORT.ordinal());
				return;
			}
			Element caps = sendSoap(deviceAddr,
					"<tds:GetCapabilities><tds:Category>All</tds:Category></tds:GetCapabilities>");
			String mediaAddr = xaddr(caps, "Media");
			ptzAddr = xaddr(caps, "PTZ");
			imagingAddr = xaddr(caps, "Imaging");
			Element profile = (Element)sendSoap(mediaAddr, "<trt:GetProfiles/>")
					.getElementsByTagNameNS("*", "Profiles").item(0);
			profileToken = profile.getAttribute("token");
			videoSourceToken = text(profile, "SourceToken");
			String encoding = text(profile, "Encoding");
			codec = "MPEG4".equals(encoding) ? 1 : "H264".equals(encoding) ? 2 : 0;
			String uri = text(sendSoap(mediaAddr, "<trt:GetStreamUri><trt:StreamSetup>"
					+ "<tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport>"
					+ "</trt:StreamSetup><trt:ProfileToken>" + profileToken + "</trt:ProfileToken></trt:GetStreamUri>"), "Uri");
			readClock(sendSoap(deviceAddr, "<tds:GetSystemDateAndTime/>"));
			callback.onSuccess(TYPE_STREAM_URI, uri);
		} catch (Exception e) {
			ErrorEnum error = e instanceof ProtocolException ? ErrorEnum.ERROR_AUTH_FAILED
					: e instanceof IOException ? ErrorEnum.ERROR_CONNECT_FAILED : ErrorEnum.ERROR_BAD_REPLY;
			callback.onFailed(TYPE_LOGIN, error.ordinal());
		}
	}

	/**
	 * The camera's clock less the phone's, in ms. The camera's local time is read in the phone's
	 * time zone, as the CGI login does; a camera that gives only UTC is read as UTC.
	 */
	private void readClock(Element reply)
	{
		NodeList local = reply.getElementsByTagNameNS("*", "LocalDateTime");
		boolean bUTC = local.getLength() == 0;
		Element time = bUTC ? (Element)reply.getElementsByTagNameNS("*", "UTCDateTime").item(0) : (Element)local.item(0);
		Calendar calendar = bUTC ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
		calendar.clear();
		calendar.set(number(time, "Year"), number(time, "Month") - 1, number(time, "Day"),
				number(time, "Hour"), number(time, "Minute"), number(time, "Second"));
		timeZoneOffset = calendar.getTimeInMillis() - System.currentTimeMillis();
	}

	/**
	 * Sends one SOAP body to a service address (device, media, PTZ or imaging) and returns the
	 * reply's root element. A reply other than HTTP 200 throws ProtocolException.
	 */
	public Element sendSoap(String serviceAddr, String body) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL(serviceAddr).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(envelope(body).getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new ProtocolException("HTTP " + conn.getResponseCode());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			InputStream in = conn.getInputStream();
			try {
				return factory.newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private String envelope(String body) throws Exception
	{
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String created = format.format(new Date(System.currentTimeMillis()));
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(nonce);
		sha1.update(created.getBytes("UTF-8"));
		sha1.update(password.getBytes("UTF-8"));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope" + NAMESPACES + "><s:Header>"
				+ "<wsse:Security s:mustUnderstand=\"1\" xmlns:wsse=\"" + WSSE + "wssecurity-secext-1.0.xsd\""
				+ " xmlns:wsu=\"" + WSSE + "wssecurity-utility-1.0.xsd\"><wsse:UsernameToken>"
				+ "<wsse:Username>" + escape(username) + "</wsse:Username>"
				+ "<wsse:Password Type=\"" + WSSE + "username-token-profile-1.0#PasswordDigest\">"
				+ Base64.encodeToString(sha1.digest(), Base64.NO_WRAP) + "</wsse:Password>"
				+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
				+ Base64.encodeToString(nonce, Base64.NO_WRAP) + "</wsse:Nonce>"
				+ "<wsu:Created>" + created + "</wsu:Created></wsse:UsernameToken></wsse:Security></s:Header>"
				+ "<s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The text of the first element of that local name under parent, or null. */
	private static String text(Element parent, String name)
	{
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static int number(Element parent, String name)
	{
		return Integer.parseInt(text(parent, name));
	}

	/** The XAddr of a service in a GetCapabilities reply, or null when the camera lacks it. */
	private static String xaddr(Element caps, String service)
	{
		NodeList nodes = caps.getElementsByTagNameNS("*", service);
		return nodes.getLength() == 0 ? null : text((Element)nodes.item(0), "XAddr");
	}

	public boolean isSupportPTZ()
	{
		return ptzAddr != null;
	}

	public String getPtzAddr()
	{
		return ptzAddr;
	}

	public String getImagingAddr()
	{
		return imagingAddr;
	}

	public String getProfileToken()
	{
		return profileToken;
	}

	/** The video source of the profile in use, which the imaging service (focus) acts on. */
	public String getVideoSourceToken()
	{
		return videoSourceToken;
	}

	public int GetCurrentStreamCodec()
	{
		return codec;
	}

	public long GetTimeZoneOffset()
	{
		return timeZoneOffset;
	}
}
