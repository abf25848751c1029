package com.jalsaria.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in ONVIF service of the stand-in IP camera, for tests and runs: not a device, a plain
 * stand-in that answers what com.jalsaria.utils.ipcam.OnvifUtility sends. It joins a StandInCamera's
 * HTTP port under "onvif/" (device service onvif/device_service, media service onvif/media_service,
 * PTZ onvif/ptz_service, imaging onvif/imaging_service) and answers SOAP 1.2: GetDeviceInformation
 * (the manufacturer given at start, the camera's Properties.Firmware.Version), GetCapabilities
 * (media, imaging, and PTZ when Properties.PTZ.PTZ is "yes"), GetProfiles (one JPEG profile on
 * video source source_1), GetStreamUri (the RTSP URI given at start), GetSystemDateAndTime; PTZ
 * ContinuousMove, Stop and GotoPreset on profile_1, imaging Move (continuous focus), Stop and
 * SetImagingSettings (AutoFocusMode AUTO counts as an autofocus request) on source_1, which keep
 * the camera's PTZ state (a refused move is a fault). Every request but GetSystemDateAndTime must carry a WS-Security
 * UsernameToken whose PasswordDigest, Base64(SHA1(nonce + created + password)), matches the
 * camera's user and password; else HTTP 400 with a NotAuthorized fault, as ONVIF says.
 */
public class StandInOnvif implements StandInCamera.Handler
{
	private static final Pattern OPERATION = Pattern.compile("Body[^>]*>\\s*<(?:[\\w-]+:)?(\\w+)");

	private final StandInCamera camera;
	private final String manufacturer;
	private final String rtspUri;

	/** Joins camera's HTTP port; manufacturer is what GetDeviceInformation reports. */
	public StandInOnvif(StandInCamera camera, String manufacturer, String rtspUri)
	{
		this.camera = camera;
		this.manufacturer = manufacturer;
		this.rtspUri = rtspUri;
		camera.addHandler("onvif/", this);
	}

	@Override
	public StandInCamera.Reply handle(StandInCamera.Request request)
	{
		String xml = new String(request.body, StandardCharsets.UTF_8);
		Matcher m = OPERATION.matcher(xml);
		String op = m.find() ? m.group(1) : "";
		if (!op.equals("GetSystemDateAndTime") && !authorized(xml))
			return fault("ter:NotAuthorized", "Sender not authorized");
		String addr = "http://127.0.0.1:" + camera.getHttpPort() + "/onvif/";
		String body;
		switch (op)
		{
		case "GetDeviceInformation":
			body = "<tds:GetDeviceInformationResponse><tds:Manufacturer>" + manufacturer + "</tds:Manufacturer>"
					+ "<tds:Model>" + camera.get(StandInCamera.MODEL) + "</tds:Model><tds:FirmwareVersion>"
					+ camera.get(StandInCamera.FIRMWARE) + "</tds:FirmwareVersion><tds:SerialNumber>1</tds:SerialNumber>"
					+ "<tds:HardwareId>1</tds:HardwareId></tds:GetDeviceInformationResponse>";
			break;
		case "GetCapabilities":
			body = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>" + addr + "device_service</tt:XAddr></tt:Device>"
					+ "<tt:Media><tt:XAddr>" + addr + "media_service</tt:XAddr></tt:Media>"
					+ "<tt:Imaging><tt:XAddr>" + addr + "imaging_service</tt:XAddr></tt:Imaging>"
					+ ("yes".equals(camera.get(StandInCamera.PTZ)) ? "<tt:PTZ><tt:XAddr>" + addr + "ptz_service</tt:XAddr></tt:PTZ>" : "")
					+ "</tds:Capabilities></tds:GetCapabilitiesResponse>";
			break;
		case "GetProfiles":
			body = "<trt:GetProfilesResponse><trt:Profiles token=\"profile_1\" fixed=\"true\"><tt:Name>main</tt:Name>"
					+ "<tt:VideoSourceConfiguration token=\"vsc_1\"><tt:Name>source</tt:Name><tt:SourceToken>source_1</tt:SourceToken></tt:VideoSourceConfiguration>"
					+ "<tt:VideoEncoderConfiguration token=\"encoder_1\"><tt:Name>encoder</tt:Name><tt:Encoding>JPEG</tt:Encoding>"
					+ "</tt:VideoEncoderConfiguration></trt:Profiles></trt:GetProfilesResponse>";
			break;
		case "GetStreamUri":
			body = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>" + rtspUri + "</tt:Uri><tt:InvalidAfterConnect>false"
					+ "</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout>"
					+ "</trt:MediaUri></trt:GetStreamUriResponse>";
			break;
		case "GetSystemDateAndTime":
			long now = System.currentTimeMillis();
			body = "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>Manual</tt:DateTimeType>"
					+ "<tt:DaylightSavings>false</tt:DaylightSavings>" + dateTime("UTCDateTime", now, ZoneOffset.UTC)
					+ dateTime("LocalDateTime", now, ZoneId.systemDefault()) + "</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>";
			break;
		default:
			return op.matches("ContinuousMove|Stop|GotoPreset|Move|SetImagingSettings") ? ptz(op, xml, request.path.endsWith("imaging_service"))
					: fault("ter:ActionNotSupported", "Not supported: " + op);
		}
		return reply(200, body);
	}

	/** The PTZ and imaging operations; the PTZ and imaging services share Stop. */
	private StandInCamera.Reply ptz(String op, String xml, boolean imaging)
	{
		String token = element(xml, imaging ? "VideoSourceToken" : "ProfileToken");
		if (!(imaging ? "source_1" : "profile_1").equals(token))
			return fault("ter:InvalidArgVal", "Not supported: " + op + " on " + token);
		boolean done = true;
		Matcher panTilt = Pattern.compile("PanTilt\\s+x=\"([-.\\d]+)\"\\s+y=\"([-.\\d]+)\"").matcher(xml);
		Matcher zoom = Pattern.compile("Zoom\\s+x=\"([-.\\d]+)\"").matcher(xml);
		if (op.equals("ContinuousMove") && panTilt.find())
			done = camera.move(StandInCamera.PTZ_MOVE, sign(panTilt.group(2), "down", "up", sign(panTilt.group(1), "left", "right", "stop")));
		else if (op.equals("ContinuousMove") && zoom.find())
			done = camera.move(StandInCamera.PTZ_ZOOM, sign(zoom.group(1), "out", "in", "stop"));
		else if (op.equals("Move") && imaging && element(xml, "Speed") != null)
			done = camera.move(StandInCamera.PTZ_FOCUS, sign(element(xml, "Speed"), "near", "far", "stop"));
		else if (op.equals("Stop") && imaging)
			camera.move(StandInCamera.PTZ_FOCUS, "stop");
		else if (op.equals("Stop"))
		{
			if (!"false".equals(element(xml, "PanTilt")))
				camera.move(StandInCamera.PTZ_MOVE, "stop");
			if (!"false".equals(element(xml, "Zoom")))
				camera.move(StandInCamera.PTZ_ZOOM, "stop");
		}
		else if (op.equals("GotoPreset") && !imaging && element(xml, "PresetToken") != null)
			camera.set(StandInCamera.PTZ_PRESET, element(xml, "PresetToken"));
		else if (op.equals("SetImagingSettings") && imaging)
		{
			if ("AUTO".equals(element(xml, "AutoFocusMode")))
				camera.countAutoFocus();
		}
		else
			return fault("ter:ActionNotSupported", "Not supported: " + op);
		if (!done)
			return fault("ter:InvalidArgVal", "Move refused");
		return reply(200, "<" + (imaging ? "timg:" : "tptz:") + op + "Response/>");
	}

	/** neg, pos or zero by the sign of a number. */
	private static String sign(String number, String neg, String pos, String zero)
	{
		double d = Double.parseDouble(number);
		return d < 0 ? neg : d > 0 ? pos : zero;
	}

	private boolean authorized(String xml)
	{
		String user = element(xml, "Username"), digest = element(xml, "Password");
		String nonce = element(xml, "Nonce"), created = element(xml, "Created");
		if (user == null || digest == null || nonce == null || created == null || !user.equals(camera.user))
			return false;
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(Base64.getDecoder().decode(nonce));
			sha1.update(created.getBytes(StandardCharsets.UTF_8));
			sha1.update(camera.password.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sha1.digest()).equals(digest);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static String element(String xml, String name)
	{
		Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static String dateTime(String name, long millis, ZoneId zone)
	{
		LocalDateTime t = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), zone);
		return "<tt:" + name + "><tt:Time><tt:Hour>" + t.getHour() + "</tt:Hour><tt:Minute>" + t.getMinute()
				+ "</tt:Minute><tt:Second>" + t.getSecond() + "</tt:Second></tt:Time><tt:Date><tt:Year>" + t.getYear()
				+ "</tt:Year><tt:Month>" + t.getMonthValue() + "</tt:Month><tt:Day>" + t.getDayOfMonth()
				+ "</tt:Day></tt:Date></tt:" + name + ">";
	}

	private static StandInCamera.Reply fault(String subcode, String reason)
	{
		return reply(400, "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode
				+ "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + reason
				+ "</s:Text></s:Reason></s:Fault>");
	}

	private static StandInCamera.Reply reply(int status, String body)
	{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
				+ " xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\""
				+ " xmlns:timg=\"http://www.onvif.org/ver20/imaging/wsdl\" xmlns:ter=\"http://www.onvif.org/ver10/error\">"
				+ "<s:Body>" + body + "</s:Body></s:Envelope>";
		return new StandInCamera.Reply(status, "application/soap+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs a stand-in camera with ONVIF alone: args [manufacturer [rtspUri]]; prints its HTTP port. */
	public static void main(String[] args) throws Exception
	{
		StandInCamera camera = new StandInCamera().start();
		new StandInOnvif(camera, args.length > 0 ? args[0] : "Honeywell",
				args.length > 1 ? args[1] : "rtsp://127.0.0.1:554/stream1");
		System.out.println("StandInOnvif on http://127.0.0.1:" + camera.getHttpPort() + "/onvif/device_service, user "
				+ camera.user + ", password " + camera.password);
		Thread.currentThread().join();
	}
}
