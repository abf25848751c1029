/*
 * Drives the IP camera player's dome panel under Robolectric against a StandInCamera that answers
 * ONVIF and a StandInRtsp stream, and checks what each control makes the camera record. Every test
 * goes through connect, mostly by way of openDomePanel: it starts both servers, stores one
 * bookmark, opens the player from the list's first row and waits for a decoded frame, and stopAll
 * tears all of it down afterwards. Presses are touch events or clicks, and every effect is polled
 * with Wait.until on camera.get for one axis; for stops the test also reads the player's private
 * domeAction field.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.standin.StandInCamera;
import com.jalsaria.standin.StandInOnvif;
import com.jalsaria.standin.StandInRtsp;
import com.jalsaria.testutil.Bookmarks;
import com.jalsaria.testutil.Views;
import com.jalsaria.testutil.Wait;
import com.jalsaria.view.ChannelView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The IP camera player's dome panel, presets, autofocus and rotate, by ONVIF. */
@RunWith(RobolectricTestRunner.class)
public class IPCamPtzTest
{
	/**
	 * The same account is given to the camera, to the RTSP server and to the bookmark, so the
	 * player's login fits both servers.
	 */
	private static final String USER = "Admin";
	private static final String PASSWORD = "1234";

	/**
	 * Built with the test instance, so a test can call set or refuseMoves on it before connect
	 * starts it.
	 */
	private final StandInCamera camera = new StandInCamera(USER, PASSWORD);
	/**
	 * Assigned only in connect, which every test here calls, so stopAll has a server to stop.
	 */
	private StandInRtsp rtsp;
	private ActivityController<IPCamPlayerActivity> controller;

	@After
	public void stopAll()
	{
		// The player is paused, stopped and destroyed first, then the two servers are stopped.
		if (controller != null)
			controller.pause().stop().destroy();
		camera.stop();
		rtsp.stop();
	}

	/** Stand-in camera (ONVIF, RTSP), its bookmark, the list's Connect; waits for the first frame. */
	private IPCamPlayerActivity connect() throws Exception
	{
		// A 320x240 stream; connect later waits until the player has decoded a frame of it.
		rtsp = new StandInRtsp(USER, PASSWORD, 320, 240).start();
		camera.start();
		// Constructed only for its effect on camera and the RTSP URI; the instance is not kept.
		new StandInOnvif(camera, "Honeywell", rtsp.getUri());
		Bookmarks.add("Dome", BookmarkData.DEVICE_TYPE_IPCAM, "127.0.0.1", camera.getHttpPort(), USER, PASSWORD);
		// The bookmark just added is expected to be the list's first row, which openFirstRow
		// connects.
		controller = Bookmarks.openFirstRow(IPCamPlayerActivity.class);
		ChannelView video = (ChannelView) controller.get().findViewById(R.id.ipcam_channelView);
		// Waiting for a decoded width above zero makes sure the stream is playing before any dome
		// action is tried.
		Wait.until("the first frame", () -> video.getDecodedWidth() > 0);
		return controller.get();
	}

	/** Connects and opens the dome panel with the dome button. */
	private IPCamPlayerActivity openDomePanel() throws Exception
	{
		IPCamPlayerActivity player = connect();
		View dome = player.findViewById(R.id.ipcam_dome);
		// The dome button shows only for a camera with PTZ; domeButtonStaysHiddenWithoutPtz checks
		// the other case.
		assertEquals(View.VISIBLE, dome.getVisibility());
		dome.performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.ipcam_playerPanel).getVisibility());
		return player;
	}

	/**
	 * Sends one event at (0, 0) straight to the button, so no hit-testing is involved, then
	 * recycles it.
	 */
	private static void touch(View button, int action)
	{
		MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
		button.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Whether the player still has a dome action in flight (cleared by the stop's result). */
	private static boolean moveInFlight(IPCamPlayerActivity player)
	{
		try
		{
			// Reads a private field by name, so renaming domeAction turns every wait that uses it
			// into the AssertionError below.
			Field action = IPCamPlayerActivity.class.getDeclaredField("domeAction");
			action.setAccessible(true);
			return action.get(player) != null;
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void domeButtonShowsForAPtzCameraAndOpensThePanel() throws Exception
	{
		openDomePanel();
	}

	@Test
	public void domeButtonStaysHiddenWithoutPtz() throws Exception
	{
		// Set before connect, so the camera already reports no PTZ when the player queries it.
		camera.set(StandInCamera.PTZ, "no");
		IPCamPlayerActivity player = connect();
		assertEquals(View.GONE, player.findViewById(R.id.ipcam_dome).getVisibility());
	}

	@Test
	public void holdingEachDomeButtonMovesTheCameraThatWayAndReleasingOrCancellingStopsIt() throws Exception
	{
		IPCamPlayerActivity player = openDomePanel();
		// Matched by index with ways; indices 0 to 3 move, 4 and 5 zoom, 6 and 7 focus, so i = 5
		// picks ZoomOut, PTZ_ZOOM and "out".
		int[] buttons = { R.id.ipcam_DomeUp, R.id.ipcam_DomeDown, R.id.ipcam_DomeLeft, R.id.ipcam_DomeRight,
				R.id.ipcam_DomeZoomIn, R.id.ipcam_DomeZoomOut, R.id.ipcam_focus_near, R.id.ipcam_focus_far };
		String[] ways = { "up", "down", "left", "right", "in", "out", "near", "far" };
		for (int i = 0; i < buttons.length; i++)
		{
			View button = player.findViewById(buttons[i]);
			String axis = i < 4 ? StandInCamera.PTZ_MOVE : i < 6 ? StandInCamera.PTZ_ZOOM : StandInCamera.PTZ_FOCUS;
			String way = ways[i];
			touch(button, MotionEvent.ACTION_DOWN);
			// The lambda needs effectively final locals, hence the per-round copies of axis and
			// way.
			Wait.until(way, () -> way.equals(camera.get(axis)));
			touch(button, MotionEvent.ACTION_UP);
			// Waits until the player's action has also cleared, or the next button's press would
			// meet a move still in flight and get the Request Processing toast.
			Wait.until(way + " stopped", () -> "stop".equals(camera.get(axis)) && !moveInFlight(player));
		}
		View up = player.findViewById(R.id.ipcam_DomeUp);
		touch(up, MotionEvent.ACTION_DOWN);
		Wait.until("up", () -> "up".equals(camera.get(StandInCamera.PTZ_MOVE)));
		// A cancelled touch has to stop the move just as a release does.
		touch(up, MotionEvent.ACTION_CANCEL);
		Wait.until("up cancelled", () -> "stop".equals(camera.get(StandInCamera.PTZ_MOVE)) && !moveInFlight(player));
	}

	/**
	 * A 360x640 dp portrait phone screen.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-port")
	public void onAPhoneScreenTheWholeDomePanelShowsAndZoomInHeldAtItsPlaceZooms() throws Exception
	{
		IPCamPlayerActivity player = openDomePanel();
		View panel = player.findViewById(R.id.ipcam_playerPanel);
		Rect shown = new Rect();
		panel.getGlobalVisibleRect(shown);
		// Measuring with an unbounded height gives the panel's full height, which equals the
		// visible height only if no part is cut off.
		panel.measure(MeasureSpec.makeMeasureSpec(panel.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals("the whole panel shows", panel.getMeasuredHeight(), shown.height());
		// Pressed where it shows, as a finger does.
		View screen = player.getWindow().getDecorView();
		View zoomIn = player.findViewById(R.id.ipcam_DomeZoomIn);
		int[] at = new int[2];
		zoomIn.getLocationInWindow(at);
		// The centre of the button in window coordinates; a button at (100, 400) sized 48x48 is
		// pressed at (124, 424).
		float x = at[0] + zoomIn.getWidth() / 2f, y = at[1] + zoomIn.getHeight() / 2f;
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		Wait.until("zoom in", () -> "in".equals(camera.get(StandInCamera.PTZ_ZOOM)));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Wait.until("zoom stopped", () -> "stop".equals(camera.get(StandInCamera.PTZ_ZOOM)) && !moveInFlight(player));
	}

	@Test
	public void pressingWhileAMoveIsInFlightShowsRequestProcessing() throws Exception
	{
		IPCamPlayerActivity player = openDomePanel();
		View up = player.findViewById(R.id.ipcam_DomeUp);
		touch(up, MotionEvent.ACTION_DOWN);
		// Left is pressed while up's move is still in flight; the toast is checked at once, with
		// no wait.
		touch(player.findViewById(R.id.ipcam_DomeLeft), MotionEvent.ACTION_DOWN);
		assertEquals(player.getString(R.string.Text_Request_Processing), ShadowToast.getTextOfLatestToast());
		touch(up, MotionEvent.ACTION_UP);
		Wait.until("the stop", () -> !moveInFlight(player));
		// Only up's stop reached the camera, so the move axis reads "stop".
		assertEquals("stop", camera.get(StandInCamera.PTZ_MOVE));
	}

	@Test
	public void aCameraThatRefusesTheMoveShowsRequestFailed() throws Exception
	{
		// Refusal is set up before the player connects.
		camera.refuseMoves();
		IPCamPlayerActivity player = openDomePanel();
		View up = player.findViewById(R.id.ipcam_DomeUp);
		touch(up, MotionEvent.ACTION_DOWN);
		touch(up, MotionEvent.ACTION_UP);
		String failed = player.getString(R.string.Text_Failed_to_Request);
		Wait.until("the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// A refused move still leaves no action in flight.
		assertFalse(moveInFlight(player));
		assertEquals("stop", camera.get(StandInCamera.PTZ_MOVE));
	}

	@Test
	public void presetsOneToTenSendTheCameraThere() throws Exception
	{
		IPCamPlayerActivity player = openDomePanel();
		// The preset button sits between left and right in the dome panel.
		((ViewGroup) player.findViewById(R.id.ipcam_DomeLeft).getParent()).getChildAt(1).performClick();
		View presets = player.findViewById(R.id.ipcam_presetLayout);
		assertEquals(View.VISIBLE, presets.getVisibility());
		for (int n = 1; n <= 10; n++)
		{
			String preset = Integer.toString(n);
			// Each preset button is found by its number as text.
			Views.withText(presets, preset).performClick();
			Wait.until("preset " + preset, () -> preset.equals(camera.get(StandInCamera.PTZ_PRESET)));
		}
	}

	@Test
	public void autofocusReachesTheCamera() throws Exception
	{
		IPCamPlayerActivity player = openDomePanel();
		player.findViewById(R.id.ipcam_autofocus).performClick();
		Wait.until("autofocus", () -> "1".equals(camera.get(StandInCamera.PTZ_AUTOFOCUS)));
	}

	@Test
	public void eachVideoRotateOptionChangesTheCamerasOrientation() throws Exception
	{
		IPCamPlayerActivity player = openDomePanel();
		String[] orientations = { "normal", "flip", "mirror", "rotate" };
		// Each option after the first is chosen right after a different one, so every wait sees a
		// change, and "normal" comes last.
		for (int which : new int[] { 1, 2, 3, 0 })
		{
			player.findViewById(R.id.ipcam_video_rotate).performClick();
			// The dialog's item index is also the index into orientations.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			// The for-each variable which is effectively final, so the lambda can use it.
			Wait.until(orientations[which], () -> orientations[which].equals(camera.get(StandInCamera.ROTATE)));
		}
	}
}
