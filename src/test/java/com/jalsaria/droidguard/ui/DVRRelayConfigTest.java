package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.standin.StandInDVR;
import com.jalsaria.testutil.Bookmarks;
import com.jalsaria.testutil.Views;
import com.jalsaria.testutil.Wait;
import com.jalsaria.view.ChannelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Relay outputs and menu configuration from the live view of a stand-in DVR with
 * four relays (B on) and the menus Network and Record.
 */
@RunWith(RobolectricTestRunner.class)
public class DVRRelayConfigTest
{
	private StandInDVR dvr;
	/**
	 * Set only by open(), which stopDVR relies on, so every test must call open().
	 */
	private ActivityController<DVRLiveActivity> controller;
	private DVRLiveActivity live;

	@Before
	public void startDVR() throws Exception
	{
		dvr = new StandInDVR("admin", "1234", "Gate", "Yard", "Hall", "Garage").start();
	}

	@After
	public void stopDVR()
	{
		controller.pause().stop();
		// Stopping logs out; its reply must come before the next test's looper.
		Wait.until("logged out", () -> live.isFinishing());
		dvr.stop();
	}

	/** Connects from the bookmark list, as the user does. */
	private void open()
	{
		Bookmarks.add("Shop", BookmarkData.DEVICE_TYPE_DVR, "127.0.0.1", dvr.port(), "admin", "1234");
		controller = Bookmarks.openFirstRow(DVRLiveActivity.class);
		live = controller.get();
		// Both conditions are needed: the tests use the relay button and the pager right after
		// this.
		Wait.until("login", () -> live.findViewById(R.id.dvr_relayout).getVisibility() == View.VISIBLE
				&& Views.withText(live.findViewById(R.id.viewPager), "Yard") != null);
	}

	/** Taps the relay button and returns the rows of the relay dialog. */
	private ListView relayRows()
	{
		live.findViewById(R.id.dvr_relayout).performClick();
		// Matching on the title keeps an earlier alert dialog from being taken for the relay
		// dialog.
		Wait.until("relay dialog", () -> "RELAYOUT STATUS".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ListView rows = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		Wait.until("rows", () -> rows.getChildCount() == 4);
		return rows;
	}

	private static ImageButton toggle(ListView rows, int row)
	{
		return (ImageButton) rows.getChildAt(row).findViewById(R.id.relay_toggle);
	}

	private static int icon(ListView rows, int row)
	{
		// The resource id the drawable was created from, so tests can compare it with
		// R.drawable.switchon and switchoff.
		return shadowOf(toggle(rows, row).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void relayDialogListsTheDVRsStatesAndAToggleSwitchesTheRelayAndIcon()
	{
		open();
		ListView rows = relayRows();
		for (int r = 0; r < 4; r++)
		{
			// Row r is titled by letter: r = 0 gives "Relayout A", r = 3 gives "Relayout D".
			assertEquals("Relayout " + (char) ('A' + r),
					((TextView) rows.getChildAt(r).findViewById(R.id.relay_title)).getText().toString());
			// Only row 1, relay B, starts on.
			assertEquals(r == 1 ? R.drawable.switchon : R.drawable.switchoff, icon(rows, r));
		}
		toggle(rows, 2).performClick();
		Wait.until("relay C on", () -> dvr.relays[2] == 1 && icon(rows, 2) == R.drawable.switchon);
		toggle(rows, 1).performClick();
		Wait.until("relay B off", () -> dvr.relays[1] == 0 && icon(rows, 1) == R.drawable.switchoff);
	}

	@Test
	public void aRefusedRelaySetLeavesTheRelayAndIconAsTheyWere()
	{
		dvr.refuseRelays = true;
		open();
		ListView rows = relayRows();
		toggle(rows, 0).performClick();
		// The dialog shown right after the tap is the waiting dialog; when it closes, the refused
		// reply has been handled.
		Dialog waiting = ShadowDialog.getLatestDialog();
		Wait.until("refused", () -> !waiting.isShowing());
		assertEquals(0, dvr.relays[0]);
		assertEquals(R.drawable.switchoff, icon(rows, 0));
	}

	@Test
	public void aDVRWithoutRelaysIsNotSupported()
	{
		// An empty relay array makes the button show Text_err_msg_10 instead of the relay list.
		dvr.relays = new int[0];
		open();
		live.findViewById(R.id.dvr_relayout).performClick();
		Wait.until("not supported", () -> live.getString(R.string.Text_err_msg_10).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void configurationStopsTheStreamsStoresAnEditedValueAndCloseResumesTheChannel()
	{
		open();
		ViewGroup pager = (ViewGroup) live.findViewById(R.id.viewPager);
		((View) Views.withText(pager, "Yard").getParent()).performClick();
		Wait.until("single view of channel 2", () -> dvr.single && dvr.streamChannel == 2);

		shadowOf(live).clickMenuItem(R.menu.dvr_config);
		// Switching to configuration must both stop the stream on the DVR and start the menu
		// activity.
		Wait.until("streams stopped, menus read", () -> dvr.streamStopped && shadowOf(live).peekNextStartedActivity() != null);
		Intent intent = shadowOf(live).getNextStartedActivity();
		assertEquals(DVRMenuConfigActivity.class.getName(), intent.getComponent().getClassName());
		// Paused by hand, as the system would pause it when the menu screen starts.
		controller.pause();
		ActivityController<DVRMenuConfigActivity> menus = Robolectric.buildActivity(DVRMenuConfigActivity.class, intent).setup();
		DVRMenuConfigActivity config = menus.get();
		ListView list = (ListView) config.findViewById(R.id.menulist);
		assertEquals("Network", list.getAdapter().getItem(0));
		assertEquals("Record", list.getAdapter().getItem(1));

		shadowOf(list).performItemClick(1);
		View row = (View) Views.withText(config.findViewById(R.id.config_setup), "Frame Rate").getParent();
		EditText rate = (EditText) row.findViewById(R.id.config_value);
		assertEquals("30", rate.getText().toString());
		rate.setText("15");
		config.findViewById(R.id.menuconfig_submit).performClick();
		// Submitting stores "name|value" under item.2.2 and shows the menu list again.
		Wait.until("stored", () -> "Frame Rate|15".equals(dvr.config.get("item.2.2")) && list.getVisibility() == View.VISIBLE);

		config.findViewById(R.id.menuconfig_close).performClick();
		menus.pause().stop().destroy();
		controller.resume();
		Wait.until("channel 2 streamed again", () -> !dvr.streamStopped && dvr.single && dvr.streamChannel == 2);
		// Taken after the resume, so the wait below accepts only frames decoded after streaming
		// restarted.
		long resumed = System.currentTimeMillis();
		ChannelView yard = (ChannelView) ((ViewGroup) Views.withText(pager, "Yard").getParent()).getChildAt(0);
		Wait.until("frames of channel 2", () -> yard.getLastFrameTime() > resumed);
	}
}
