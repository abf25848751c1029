/*
 * Robolectric tests connect DVRLiveActivity to a local DVR server on a real port. They check both
 * the activity's views and the server's recorded state (single, streamChannel, bandwidth,
 * audioChannel, dome, preset, loggedIn). Login, frames and commands arrive asynchronously, so
 * every check after an action polls with Wait.until. startDVR gives each test a fresh four-channel
 * DVR. connect adds a DVR bookmark and opens it through the list's first row, and open also waits
 * for login and each channel's frames; stopDVR stops the activity, waits for it to finish after a
 * successful login, and only then stops the server.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.standin.StandInDVR;
import com.jalsaria.testutil.Bookmarks;
import com.jalsaria.testutil.Views;
import com.jalsaria.testutil.Wait;
import com.jalsaria.view.ChannelView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/**
 * DVR live view, opened by the list's Connect on a DVR bookmark, against a stand-in DVR
 * whose channel C sends C*80 x C*60 frames and whose channel 2 has a dome.
 */
@RunWith(RobolectricTestRunner.class)
public class DVRLiveActivityTest
{
	/**
	 * Index c-1 holds the title of channel c, so the cell titled "Yard" shows channel 2.
	 */
	private static final String[] TITLES = { "Gate", "Yard", "Hall", "Garage" };
	private StandInDVR dvr;
	private ActivityController<DVRLiveActivity> controller;
	private DVRLiveActivity live;
	/**
	 * Id of the bookmark made by connect; it also names the thumbnail file site_<rid>.png.
	 */
	private long rid;
	/**
	 * Set only after login succeeded, so stopDVR waits for the activity to finish only after a
	 * real session.
	 */
	private boolean opened;

	@Before
	public void startDVR() throws Exception
	{
		dvr = new StandInDVR("admin", "1234", TITLES).start();
	}

	@After
	public void stopDVR()
	{
		// Null when a test fails before connect has run.
		if (controller != null)
			controller.pause().stop();
		// Stopping logs out; its reply must come before the next test's looper.
		if (opened)
			Wait.until("logged out", () -> live.isFinishing());
		// The server stops last, once the activity is done with it.
		dvr.stop();
	}

	private void connect(int port, String password)
	{
		rid = Bookmarks.add("Shop", BookmarkData.DEVICE_TYPE_DVR, "127.0.0.1", port, "admin", password);
		// The returned controller drives the DVRLiveActivity that the first row opens.
		controller = Bookmarks.openFirstRow(DVRLiveActivity.class);
		live = controller.get();
	}

	/** Connects and waits for every channel's frames. */
	private void open()
	{
		connect(dvr.port(), "1234");
		// Visibility of the dual-stream button is taken as the sign that login has finished.
		Wait.until("login", () -> button(R.id.dvr_dualstream).getVisibility() == View.VISIBLE);
		opened = true;
		for (int c = 1; c <= TITLES.length; c++)
		{
			// The lambda needs an effectively final copy of the loop counter.
			int channel = c;
			// Waits for the titled cell and for a frame of that channel's own width, 80*c: 80 for
			// channel 1, 320 for channel 4. A frame from any other channel would not match.
			Wait.until("frames of channel " + c, () -> Views.withText(pager(), TITLES[channel - 1]) != null
					&& channelView(TITLES[channel - 1]).getDecodedWidth() == 80 * channel);
		}
	}

	private ViewGroup pager()
	{
		return (ViewGroup) live.findViewById(R.id.viewPager);
	}

	private View cell(String title)
	{
		// The title text sits directly in the cell, so its parent is the cell.
		return (View) Views.withText(pager(), title).getParent();
	}

	private ChannelView channelView(String title)
	{
		// The cell's first child is the channel's picture view.
		return (ChannelView) ((ViewGroup) cell(title)).getChildAt(0);
	}

	/** A finger's tap on the channel's picture. */
	private void tap(String title)
	{
		View picture = channelView(title);
		// Sends a down and an up at (5,5), 50 ms apart, so the picture's own touch handling runs,
		// unlike performClick on the cell.
		long now = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private ImageButton button(int id)
	{
		return (ImageButton) live.findViewById(id);
	}

	private int icon(int id)
	{
		// Resource id the button's current drawable was made from, used to tell the on icons from
		// the off icons.
		return shadowOf(button(id).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialogSaying(String message)
	{
		// String.valueOf turns a missing message into "null", so the comparison cannot throw while
		// polling.
		Wait.until("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loginShowsTheQuadPageWithTitlesFramesAndThumbnail()
	{
		open();
		for (String title : TITLES)
			assertEquals(View.VISIBLE, cell(title).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.dvr_playback).getVisibility());
		// In the quad view, playback is offered and snapshot is not.
		assertEquals(View.GONE, button(R.id.dvr_snapshot).getVisibility());
		// The thumbnail appears some time after login, so its file is polled for.
		Wait.until("thumbnail", () -> live.getFileStreamPath("site_" + rid + ".png").exists());
	}

	@Test
	public void tappingAChannelShowsItAloneInHighBandwidthAndPagesThenBackToQuad()
	{
		open();
		tap("Yard");
		// Tapping the second title enters single view: the server must stream channel 2 alone at
		// bandwidth 1.
		Wait.until("single channel 2, high bandwidth", () -> dvr.single && dvr.streamChannel == 2 && dvr.bandwidth == 1);
		assertEquals(View.VISIBLE, button(R.id.dvr_snapshot).getVisibility());
		assertEquals(View.GONE, button(R.id.dvr_playback).getVisibility());

		((android.support.v4.view.ViewPager) pager()).setCurrentItem(2);
		// Pager items count from 0, so item 2 is the third channel.
		Wait.until("channel 3", () -> dvr.streamChannel == 3);

		tap("Hall");
		// Tapping again returns to quad: the stream starts at channel 1, at bandwidth 0.
		Wait.until("quad", () -> !dvr.single && dvr.streamChannel == 1 && dvr.bandwidth == 0);
		assertEquals(View.GONE, button(R.id.dvr_snapshot).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.dvr_playback).getVisibility());
	}

	@Test
	public void infoFreezeAndSnapshotInSingleView()
	{
		open();
		// performClick on the cell is the other way into single view of channel 2.
		cell("Yard").performClick();
		button(R.id.dvr_info).performClick();
		TextView info = (TextView) live.findViewById(R.id.dvr_cameraInfo);
		TextView resolution = (TextView) live.findViewById(R.id.dvr_resolution);
		// Channel 2 sends 160x120 frames (80*2 by 60*2), and the resolution text must end with
		// that size.
		Wait.until("info", () -> info.getText().toString().contains("MJPEG") && resolution.getText().toString().endsWith("160x120"));

		button(R.id.dvr_pause).performClick();
		// The pause button toggles freeze: first the freeze_on icon and a paused picture, then
		// freeze_off.
		assertEquals(R.drawable.freeze_on, icon(R.id.dvr_pause));
		assertTrue(channelView("Yard").isPause());
		button(R.id.dvr_pause).performClick();
		assertEquals(R.drawable.freeze_off, icon(R.id.dvr_pause));

		button(R.id.dvr_snapshot).performClick();
		assertEquals(live.getString(R.string.Text_Snapshot_Success), ShadowToast.getTextOfLatestToast());
		File[] saved = live.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		// Exactly one picture is saved, and its name has the asserted prefix.
		assertTrue(saved.length == 1 && saved[0].getName().startsWith("dvr-ch1-"));
	}

	@Test
	public void audioOfTheChannelTurnsOnAndOff()
	{
		open();
		cell("Yard").performClick();
		AtomicInteger played = new AtomicInteger();
		// Counts PCM data written to any AudioTrack, which proves sound is played and not only
		// requested.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
		button(R.id.dvr_audio).performClick();
		// Audio on means the server streams channel 2's sound, the icon shows on, and data reached
		// the track.
		Wait.until("audio on", () -> dvr.audioChannel == 2 && icon(R.id.dvr_audio) == R.drawable.audio_on && played.get() > 0);
		button(R.id.dvr_audio).performClick();
		// Audio off shows up as server audio channel 0.
		Wait.until("audio off", () -> dvr.audioChannel == 0 && icon(R.id.dvr_audio) == R.drawable.audio_off);
	}

	@Test
	public void audioFollowsTheChannelPagedTo()
	{
		open();
		cell("Yard").performClick();
		button(R.id.dvr_audio).performClick();
		Wait.until("audio of channel 2", () -> dvr.audioChannel == 2 && icon(R.id.dvr_audio) == R.drawable.audio_on);
		((android.support.v4.view.ViewPager) pager()).setCurrentItem(2);
		Wait.until("audio of channel 3", () -> dvr.single && dvr.streamChannel == 3 && dvr.audioChannel == 3);
		AtomicInteger played = new AtomicInteger();
		// Added after paging, so only sound that arrives after the switch to channel 3 is counted.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
		Wait.until("channel 3's sound", () -> played.get() > 0 && icon(R.id.dvr_audio) == R.drawable.audio_on);
	}

	@Test
	public void dualStreamTogglesAndHidesPlaybackAndEvents()
	{
		open();
		button(R.id.dvr_dualstream).performClick();
		// While dual stream is on, playback and events are hidden; turning it off shows them
		// again.
		Wait.until("dual stream on", () -> dvr.dualStream && icon(R.id.dvr_dualstream) == R.drawable.dualstream_on);
		assertEquals(View.GONE, button(R.id.dvr_playback).getVisibility());
		assertEquals(View.GONE, button(R.id.dvr_event).getVisibility());
		button(R.id.dvr_dualstream).performClick();
		Wait.until("dual stream off", () -> !dvr.dualStream && icon(R.id.dvr_dualstream) == R.drawable.dualstream_off);
		assertEquals(View.VISIBLE, button(R.id.dvr_playback).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.dvr_event).getVisibility());
	}

	@Test
	public void domeMovesWhileHeldStopsOnReleaseAndGoesToPresets()
	{
		open();
		cell("Yard").performClick();
		// Opens the dome controls for channel 2, the channel with a dome.
		button(R.id.dvr_dome).performClick();
		// Holding the up button is a touch down; releasing it is the touch up below.
		button(R.id.dvr_DomeUp).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The server records its last dome command as a string that starts with the channel
		// number.
		Wait.until("move up", () -> dvr.dome.equals("2:move_up:50"));
		button(R.id.dvr_DomeUp).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Wait.until("stop", () -> dvr.dome.equals("2:stop"));

		// Opens the presets panel through its click method, called with a null view.
		live.onClickPresetBtn(null);
		live.findViewById(R.id.dvr_preset_3).performClick();
		Wait.until("preset 3", () -> dvr.preset.equals("2:3"));

		((android.support.v4.view.ViewPager) pager()).setCurrentItem(2);
		// Channel 3 has no dome, so paging there hides the dome button.
		Wait.until("no dome on channel 3", () -> button(R.id.dvr_dome).getVisibility() == View.GONE);
		// The presets, still open, close with the quad view: there they have no camera of the user's.
		tap("Hall");
		Wait.until("quad", () -> !dvr.single);
		assertEquals(View.GONE, live.findViewById(R.id.dvr_presetLayout).getVisibility());
	}

	@Test
	public void backLogsOutAndLeaves()
	{
		open();
		live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back must log out of the DVR and finish the activity.
		Wait.until("logged out", () -> !dvr.loggedIn && live.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheLoginFailureAndOkLeaves()
	{
		connect(dvr.port(), "wrong");
		// err_msg_2 is the login-failure text; its OK button leaves the activity.
		AlertDialog failed = dialogSaying(live.getString(R.string.Text_err_msg_2));
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("leaving", () -> live.isFinishing());
	}

	@Test
	public void aPortOutOfRangeFailsToConnect()
	{
		// 99999 is above the highest TCP port, 65535, so no connection can be made.
		connect(99999, "1234");
		dialogSaying(live.getString(R.string.Text_err_msg_1));
	}

	@Test
	public void aDVRWithoutChannelsIsRefused() throws Exception
	{
		dvr.stop();
		// Built without titles, the DVR reports no channels.
		dvr = new StandInDVR("admin", "1234").start();
		connect(dvr.port(), "1234");
		dialogSaying(live.getString(R.string.Text_err_msg_13));
	}

	@Test
	public void theDVRDroppingTheStreamShowsDisconnected()
	{
		open();
		// The server cuts the stream while the live view is up.
		dvr.dropStream();
		dialogSaying("DISCONNECTED.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("leaving", () -> live.isFinishing());
	}

	@Test
	public void screenOffDisconnects()
	{
		open();
		// The screen-off broadcast must make the activity log out and finish.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Wait.until("logged out", () -> !dvr.loggedIn && live.isFinishing());
	}
}
