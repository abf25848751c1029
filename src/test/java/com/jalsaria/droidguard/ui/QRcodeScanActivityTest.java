/*
 * Drives QRcodeScanActivity as the bookmark editor starts it: scan clicks the editor's QR button
 * and builds the scanner from the captured intent, and show paints a QR code into a 640x480 frame
 * that is given to the scanner's camera preview callback. A code is a site URL whose last path
 * part comes from info, the account XORed with a key made from a MAC. Pressing the scan button
 * queries the device for its MAC, and the answer decides whether the address, port and account go
 * back to the editor or a warning shows. Tests that need an answering device start a
 * StandInCamera, and setUp and tearDown set and clear the GlobalSetting app around each test.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.standin.StandInCamera;
import com.jalsaria.utils.StringParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The QR code scan, opened from the bookmark editor, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class QRcodeScanActivityTest
{
	/**
	 * A MAC for codes whose site has no device answering for it.
	 */
	private static final String MAC = "00:1A:2B:3C:4D:5E";
	/**
	 * Started only by tests that need a device to answer; left null otherwise, which tearDown
	 * checks.
	 */
	private StandInCamera camera;
	private BookmarkEditActivity editor;
	/**
	 * Kept so the editor can later be given the scanner's result for this same request.
	 */
	private ShadowActivity.IntentForResult request;
	private ActivityController<QRcodeScanActivity> scanning;

	@Before
	public void setUp()
	{
		// Sets the GlobalSetting app before any activity is built.
		GlobalSetting.getInstance().setAppSetting((MyApp) RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		GlobalSetting.getInstance().setAppSetting(null);
		if (camera != null)
			camera.stop();
	}

	/** The code's info part as a site's QR code carries it (format in StringParser). */
	private static String info(String mac, String account) throws Exception
	{
		// The key is the 16-byte MD5 of the MAC's ASCII text.
		byte[] key = MessageDigest.getInstance("MD5").digest(mac.getBytes(StandardCharsets.US_ASCII));
		byte[] data = account.getBytes(StandardCharsets.UTF_8);
		// The key repeats every 16 bytes, so byte 17 of the account (index 16) is XORed with
		// key[0]; the result is URL-safe Base64 without padding.
		for (int i = 0; i < data.length; i++)
			data[i] ^= key[i % key.length];
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/** Opens the scanner by the editor's QR button and shows its camera a 640x480 frame with the code. */
	private QRcodeScanActivity scan(String code) throws Exception
	{
		// A new editor each time, whose QR button starts the scanner for a result.
		editor = Robolectric.buildActivity(BookmarkEditActivity.class).setup().get();
		editor.findViewById(R.id.bm_editor_qrcode).performClick();
		request = shadowOf(editor).getNextStartedActivityForResult();
		scanning = Robolectric.buildActivity(QRcodeScanActivity.class, request.intent).setup();
		return show(scanning.get(), code);
	}

	/** Starts the scanner's preview on a 640x480 surface and shows it a frame with the code. */
	private static QRcodeScanActivity show(QRcodeScanActivity scanner, String code) throws Exception
	{
		// The preview SurfaceView is expected as child 0 of the cameraPreview container.
		SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
		// A 640x480 surface change starts the scanner's preview.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);

		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
		// One byte per pixel, 640 * 480 = 307200 bytes, all set to white.
		byte[] frame = new byte[640 * 480];
		Arrays.fill(frame, (byte) 255);
		// The 300x300 code is centred: x offset 170 = (640 - 300) / 2 and y offset 90 = (480 -
		// 300) / 2; dark modules become 0.
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (qr.get(x, y))
					frame[(y + 90) * 640 + x + 170] = 0;
		// The scanner's private mCamera field; invokePreviewCallback hands the frame to the
		// preview callback registered on it.
		Camera device = ReflectionHelpers.getField(scanner, "mCamera");
		shadowOf(device).invokePreviewCallback(frame);
		return scanner;
	}

	/**
	 * The user presses the button after the MAC query has had its answer: the activity's callbacks run
	 * on the request's thread, so a press at the same moment would race them.
	 */
	private static void pressScanButtonOnceAnswered(QRcodeScanActivity scanner) throws InterruptedException
	{
		// Waits up to 10 s for each thread in listRequest; a thread still running after that would
		// still race the press.
		for (Thread query : ReflectionHelpers.<List<Thread>> getField(scanner, "listRequest"))
			query.join(10000);
		scanner.findViewById(R.id.scanButton).performClick();
	}

	private String editorText(int id)
	{
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	private static String latestAlertMessage()
	{
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void scannedCodeFillsTheEditor() throws Exception
	{
		camera = new StandInCamera().start();
		String site = "http://127.0.0.1:" + camera.getHttpPort();
		QRcodeScanActivity scanner = scan(site + "/" + info(camera.get(StandInCamera.MAC), camera.user + ":" + camera.password));
		// The scan text shows only the site, without the encoded account part.
		assertEquals(site, ((TextView) scanner.findViewById(R.id.scanText)).getText().toString());

		pressScanButtonOnceAnswered(scanner);
		assertTrue(scanner.isFinishing());
		// Hands the scanner's result code and intent to the editor, as the system would for the
		// captured request.
		shadowOf(editor).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// Address and port come from the URL, and user and password from the account decoded with
		// the camera's MAC.
		assertEquals("127.0.0.1", editorText(R.id.bookmark_address));
		assertEquals(String.valueOf(camera.getHttpPort()), editorText(R.id.bookmark_port));
		assertEquals(camera.user, editorText(R.id.bookmark_user));
		assertEquals(camera.password, editorText(R.id.bookmark_pwd));
	}

	@Test
	public void codeWithoutPortShowsTheWrongCodeWarningAndTakesAwayAnEarlierCodesButton() throws Exception
	{
		// A port that is not a number still counts as a code and shows the button; the second code
		// has no port at all.
		QRcodeScanActivity scanner = scan("http://127.0.0.1:http/" + info(MAC, "Admin:1234"));
		assertEquals(View.VISIBLE, scanner.findViewById(R.id.scanButton).getVisibility());
		show(scanner, "http://127.0.0.1/" + info(MAC, "Admin:1234"));
		assertEquals(scanner.getString(R.string.Text_Wrong_QRcode), latestAlertMessage());
		assertEquals(View.GONE, scanner.findViewById(R.id.scanButton).getVisibility());
	}

	@Test
	public void deviceThatDoesNotAnswerTheMacGivesCannotConnect() throws Exception
	{
		// It takes the connection (the system's backlog) but never answers.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = silent.getLocalPort();
		QRcodeScanActivity scanner = scan("http://127.0.0.1:" + port + "/" + info(MAC, "Admin:1234"));

		pressScanButtonOnceAnswered(scanner);
		// Closed only after the query has had its outcome.
		silent.close();
		assertEquals("Cannot connect to this site.", latestAlertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main looper's pending work so the result is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals("127.0.0.1", result.getStringExtra("qrAddress"));
		assertEquals(String.valueOf(port), result.getStringExtra("qrPort"));
		// No account goes back when the device could not be asked for its MAC.
		assertNull(result.getStringExtra("qrUsername"));
	}

	@Test
	public void warningAnsweredWhilePausedThenAfterResumeACodeWithPortNotANumberCannotConnect() throws Exception
	{
		// A code without a port brings up the warning as soon as it is scanned.
		QRcodeScanActivity scanner = scan("http://127.0.0.1/" + info(MAC, "Admin:1234"));
		// The warning is answered while the scanner is paused; after resume it has to scan again.
		scanning.pause();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		scanning.resume();
		show(scanner, "http://127.0.0.1:http/" + info(MAC, "Admin:1234"));
		assertEquals("http://127.0.0.1:http", ((TextView) scanner.findViewById(R.id.scanText)).getText().toString());
		// Asserted right after the click, with no wait on a query: a non-numeric port fails at
		// once.
		scanner.findViewById(R.id.scanButton).performClick();
		assertEquals("Cannot connect to this site.", latestAlertMessage());
	}

	@Test
	public void codeMadeForAnotherMacGivesCannotConnect() throws Exception
	{
		camera = new StandInCamera().start();
		// The camera answers with its own MAC, so an account made with another MAC does not
		// decode.
		QRcodeScanActivity scanner = scan("http://127.0.0.1:" + camera.getHttpPort() + "/" + info("00:00:00:00:00:01", "Admin:1234"));
		pressScanButtonOnceAnswered(scanner);
		assertEquals("Cannot connect to this site.", latestAlertMessage());
	}

	@Test
	public void accountDecodesOnlyWithTheDevicesMac() throws Exception
	{
		String code = info(MAC, "Admin:1234");
		// The MAC as the device answers it, in lower case with a trailing CRLF, still decodes a
		// code made from the upper-case MAC.
		assertArrayEquals(new String[] { "Admin", "1234" }, StringParser.getUserAndPWFromMD5("00:1a:2b:3c:4d:5e\r\n", code));
		// The last digit differs, so decoding gives null.
		assertNull(StringParser.getUserAndPWFromMD5("00:1A:2B:3C:4D:5F", code));
		assertNull(StringParser.getUserAndPWFromMD5(MAC, "not*Base64"));
		// An account with no colon gives null, not a user alone.
		assertNull(StringParser.getUserAndPWFromMD5(MAC, info(MAC, "Admin")));
	}
}
