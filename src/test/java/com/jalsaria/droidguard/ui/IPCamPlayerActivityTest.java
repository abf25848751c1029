package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.standin.StandInCamera;
import com.jalsaria.standin.StandInOnvif;
import com.jalsaria.standin.StandInRtsp;
import com.jalsaria.testutil.Bookmarks;
import com.jalsaria.testutil.Wait;
import com.jalsaria.view.ChannelView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The IP camera player, opened by Connect on an IP camera bookmark. */
@RunWith(RobolectricTestRunner.class)
public class IPCamPlayerActivityTest
{
	private static final String USER = "Admin";
	private static final String PASSWORD = "1234";

	private StandInCamera camera;
	private StandInRtsp rtsp;
	/**
	 * The bookmark's id, which names the saved first frame, site_<rid>.png.
	 */
	private long rid;
	/**
	 * Kept so a test can resume the list and see the bookmark's icon.
	 */
	private ActivityController<BookListActivity> list;
	private ActivityController<IPCamPlayerActivity> controller;
	/**
	 * The last progress dialog shown while connect set the player up.
	 */
	private Dialog connecting;
	/** When set, the camera answers a media request (the login's last steps) only on a permit. */
	private Semaphore mediaReplies;

	@After
	public void stopAll()
	{
		if (controller != null)
			controller.pause().stop().destroy();
		camera.stop();
		rtsp.stop();
	}

	/** Stand-in camera (ONVIF of the given maker, RTSP), its bookmark, the list's Connect. */
	private IPCamPlayerActivity connect(String manufacturer, String password)
	{
		try
		{
			rtsp = new StandInRtsp(USER, PASSWORD, 320, 240).start();
			camera = new StandInCamera(USER, PASSWORD).start();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		StandInOnvif onvif = new StandInOnvif(camera, manufacturer, rtsp.getUri());
		// Only when a test set mediaReplies is the media service wrapped so that each request
		// blocks until it gets a permit.
		if (mediaReplies != null)
			camera.addHandler("onvif/media_service", request -> {
				mediaReplies.acquireUninterruptibly();
				return onvif.handle(request);
			});
		rid = Bookmarks.add("Front door", BookmarkData.DEVICE_TYPE_IPCAM, "127.0.0.1", camera.getHttpPort(), USER, password);
		list = Bookmarks.connectFirstRow();
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity(IPCamPlayerActivity.class, intent).setup();
		// Alert dialogs may also be shown; only a ProgressDialog is kept, and the last one wins.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof ProgressDialog)
				connecting = shown;
		return controller.get();
	}

	private IPCamPlayerActivity connectAndPlay()
	{
		IPCamPlayerActivity player = connect("Honeywell", PASSWORD);
		Wait.until("the first frame", () -> !connecting.isShowing());
		return player;
	}

	/** Waits for the dialog that replaces the connecting one, checks it, and presses its OK. */
	private void assertLeavesWith(IPCamPlayerActivity player, int message)
	{
		// The latest alert dialog is connecting itself until another one replaces it.
		Wait.until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != connecting);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(player.getString(message), shadowOf(dialog).getMessage().toString());
		assertFalse(connecting.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by OK so that finishing has happened before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}

	/** Presses snapshot into an empty Pictures folder and returns the file it wrote. */
	private static byte[] snapshot(IPCamPlayerActivity player)
	{
		File dir = player.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Emptying the folder first makes the only file after the click the new snapshot.
		for (File old : dir.listFiles())
			old.delete();
		player.findViewById(R.id.ipcam_snapshot).performClick();
		try
		{
			return Files.readAllBytes(dir.listFiles()[0].toPath());
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void connectPlaysTheVideoAndSavesTheFirstFrameForTheList()
	{
		IPCamPlayerActivity player = connect("Honeywell", PASSWORD);
		assertEquals("Front door", ((TextView) player.findViewById(R.id.ipcam_title)).getText().toString());

		Wait.until("the first frame", () -> !connecting.isShowing());
		ChannelView video = (ChannelView) player.findViewById(R.id.ipcam_channelView);
		assertEquals(320, video.getDecodedWidth());
		// Saved in the app's private files under the bookmark id, for the list to use as its icon.
		assertTrue(player.getFileStreamPath("site_" + rid + ".png").exists());

		controller.pause().stop().destroy();
		controller = null;
		list.resume();
		ListView rows = (ListView) list.get().findViewById(R.id.bookmark_list);
		shadowOf(rows).populateItems();
		ImageView icon = (ImageView) rows.getChildAt(0).findViewById(R.id.default_img);
		// The icon is the saved frame, so its height equals the stream's 240.
		assertEquals(240, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void infoShowsFpsFormatSizeAndFirmware()
	{
		IPCamPlayerActivity player = connectAndPlay();
		player.findViewById(R.id.ipcam_info).performClick();
		TextView info = (TextView) player.findViewById(R.id.ipcam_cameraInfo);
		String fps = player.getString(R.string.Text_FPS);
		Wait.until("the info", () -> info.getText().toString().startsWith(fps));
		// The label text is quoted with \Q..\E; the FPS must be a positive whole number without a
		// leading zero, followed by whitespace, the format label and MJPEG.
		assertTrue(info.getText().toString().matches("\\Q" + fps + "\\E[1-9]\\d*\\s+\\Q" + player.getString(R.string.Text_Format) + "\\EMJPEG"));
		assertEquals(player.getString(R.string.Text_Resolution) + "320x240",
				((TextView) player.findViewById(R.id.ipcam_resolution)).getText().toString());
		assertEquals(player.getString(R.string.Text_Firmware) + camera.get(StandInCamera.FIRMWARE),
				((TextView) player.findViewById(R.id.ipcam_firmwareVer)).getText().toString());
	}

	@Test
	public void freezeHoldsThePictureUntilPressedAgain() throws Exception
	{
		IPCamPlayerActivity player = connectAndPlay();
		player.findViewById(R.id.ipcam_pause).performClick();
		// Gives the freeze time to take effect before the first snapshot; two snapshots 500 ms
		// apart must then be identical.
		Thread.sleep(300);
		byte[] frozen = snapshot(player);
		Thread.sleep(500);
		assertArrayEquals(frozen, snapshot(player));

		player.findViewById(R.id.ipcam_pause).performClick();
		Wait.until("the picture moves", () -> !Arrays.equals(frozen, snapshot(player)));
	}

	@Test
	public void snapshotWritesAJpegOfTheShownFrame() throws Exception
	{
		IPCamPlayerActivity player = connectAndPlay();
		player.findViewById(R.id.ipcam_snapshot).performClick();

		File[] files = player.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, files.length);
		// The name is "ipcam-" followed by digits, and the decoded image keeps the stream's width
		// of 320.
		assertTrue(files[0].getName().matches("ipcam-\\d+\\.jpg"));
		assertEquals(320, ImageIO.read(files[0]).getWidth());
		assertEquals(player.getString(R.string.Text_Snapshot_Success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioOnReachesThePlayerAndOffStopsIt() throws Exception
	{
		IPCamPlayerActivity player = connectAndPlay();
		List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
		// Records every buffer written to an AudioTrack; the listener is static, so the finally
		// block removes it.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		try
		{
			player.findViewById(R.id.ipcam_audio).performClick();
			Wait.until("audio", () -> written.size() >= 2);
			// The second buffer is read.
			byte[] pcm = written.get(1);
			int peak = 0;
			for (int i = 0; i < pcm.length; i += 2)
				peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
			assertEquals(StandInRtsp.TONE_AMPLITUDE, peak, 300);

			player.findViewById(R.id.ipcam_audio).performClick();
			// 200 ms lets buffers already in flight arrive; the count must then stay the same for
			// 500 ms.
			Thread.sleep(200);
			int count = written.size();
			Thread.sleep(500);
			assertEquals(count, written.size());
		}
		finally
		{
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void wrongPasswordShowsLoginFailedWhoseOkLeaves()
	{
		assertLeavesWith(connect("Honeywell", "wrong"), R.string.Text_Check_Settings);
	}

	@Test
	public void cameraOfAnotherMakerIsNotSupported()
	{
		assertLeavesWith(connect("Acme", PASSWORD), R.string.Text_err_msg_10);
	}

	@Test
	public void streamThatStopsShowsDisconnectAtTheCheck() throws Exception
	{
		IPCamPlayerActivity player = connectAndPlay();
		rtsp.stopStream();
		ChannelView video = (ChannelView) player.findViewById(R.id.ipcam_channelView);
		long before = -1;
		// Samples every 500 ms, at most 20 times, until two reads of the last frame time are
		// equal, meaning that frames have stopped.
		for (int i = 0; i < 20 && before != video.getLastFrameTime(); i++)
		{
			before = video.getLastFrameTime();
			Thread.sleep(500);
		}
		// Instead of 10 s of silence and the timer's 20 s: the last frame is put 11 s back and the
		// timer's own check runs now.
		Field last = ChannelView.class.getDeclaredField("lastFrameTime");
		last.setAccessible(true);
		last.setLong(video, before - 11000);
		// The player's own disconnect check, built with the player as its outer instance and run
		// directly on the test thread.
		Constructor<?> check = Class.forName(IPCamPlayerActivity.class.getName() + "$CheckDisConnectTask")
				.getDeclaredConstructor(IPCamPlayerActivity.class);
		check.setAccessible(true);
		((TimerTask) check.newInstance(player)).run();
		assertLeavesWith(player, R.string.Text_Check_Settings);
	}

	@Test
	public void backLeavesAndEndsTheStream()
	{
		IPCamPlayerActivity player = connectAndPlay();
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());

		controller.pause().stop().destroy();
		controller = null;
		// Destroying the player must send TEARDOWN to the RTSP server.
		Wait.until("TEARDOWN", () -> rtsp.isTeardownSeen());
	}

	@Test
	public void audioAndBackBeforeTheLoginReplyStartNothing() throws Exception
	{
		// No permits yet, so every media request hangs and the login cannot finish.
		mediaReplies = new Semaphore(0);
		IPCamPlayerActivity player = connect("Honeywell", PASSWORD);
		// Cancelling the progress dialog lets the audio button and back act before the login
		// reply.
		connecting.cancel();
		player.findViewById(R.id.ipcam_audio).performClick();
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		controller = null;

		// Lets two blocked media requests finish after the player is destroyed; 2 s later no video
		// may have been decoded.
		mediaReplies.release(2);
		Thread.sleep(2000);
		assertEquals(0, ((ChannelView) player.findViewById(R.id.ipcam_channelView)).getDecodedWidth());
	}
}
