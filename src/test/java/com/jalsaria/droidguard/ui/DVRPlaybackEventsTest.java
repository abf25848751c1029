/*
 * Robolectric tests drive the playback and event list of DVRLiveActivity against a local DVR
 * server. They poll with Wait.until and compare the server's recorded state (playback, playFrom,
 * paused, single, streamChannel) with its recordEnd. Playback starts from a time picked in a
 * selector dialog with three wheels, stepped from the end of the recording. Events show in a
 * dialog paged by button1 and button2 and are filtered either on the phone or by the DVR,
 * depending on dvr.deviceFilter. openFromNotification reaches the live view through
 * BookListActivity.connectWithNotification instead of a row, and the last two tests check
 * EventList.runFilter and TimePickerItem with no connection.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalsaria.droidguard.component.TimePickerItem;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.standin.StandInDVR;
import com.jalsaria.testutil.Bookmarks;
import com.jalsaria.testutil.Views;
import com.jalsaria.testutil.Wait;
import com.jalsaria.view.ChannelView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * DVR playback and events from the live view, against a stand-in DVR recorded from
 * 2026/01/01 00:00:00 to 06:00:30 UTC, whose 25 events, newest first, lie ten minutes apart with
 * types M, A, L and channels 1 to 4 in turn, ten to a page.
 */
@RunWith(RobolectricTestRunner.class)
public class DVRPlaybackEventsTest
{
	/**
	 * A fresh DVR with four channels for each test; some tests replace it or change its fields
	 * before open.
	 */
	private StandInDVR dvr;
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
		// Null in the tests that never connect, which then skip the wait.
		if (controller != null)
		{
			controller.pause().stop();
			// The activity must finish before the server goes away.
			Wait.until("logged out", () -> live.isFinishing());
		}
		dvr.stop();
	}

	/** Connects from the bookmark list and waits for the pages. */
	private void open()
	{
		Bookmarks.add("Shop", BookmarkData.DEVICE_TYPE_DVR, "127.0.0.1", dvr.port(), "admin", "1234");
		controller = Bookmarks.openFirstRow(DVRLiveActivity.class);
		live = controller.get();
		// Login counts as done when the playback button shows and the fourth channel's title is in
		// the pager.
		Wait.until("login", () -> shown(R.id.dvr_playback) && Views.withText(live.findViewById(R.id.viewPager), "Garage") != null);
	}

	private boolean shown(int id)
	{
		return live.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id)
	{
		return ((TextView) live.findViewById(id)).getText().toString();
	}

	private static AlertDialog latest()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the latest dialog to hold the view. */
	private static AlertDialog dialogWith(int id)
	{
		// Dialogs are told apart by a view only they contain, since several open one after
		// another.
		Wait.until("dialog with " + id, () -> latest() != null && latest().findViewById(id) != null);
		return latest();
	}

	private static void dialogSaying(String message)
	{
		// String.valueOf turns a missing message into "null", so polling never throws.
		Wait.until("dialog " + message, () -> latest() != null && message.equals(String.valueOf(shadowOf(latest()).getMessage())));
	}

	private AlertDialog selector()
	{
		live.findViewById(R.id.dvr_playback).performClick();
		// timeItemLayout marks the playback time selector.
		return dialogWith(R.id.timeItemLayout);
	}

	/** Presses plus or minus of wheel 0 (hours), 1 (minutes) or 2 (seconds), then OK. */
	private static void pick(AlertDialog selector, int wheel, int button)
	{
		((ViewGroup) selector.findViewById(R.id.timeItemLayout)).getChildAt(2 * wheel).findViewById(button).performClick();
		// The chosen wheel is child 2*wheel of the layout; after its button has moved the time, OK
		// asks for playback.
		selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void waitSpeed(int button, String speed)
	{
		live.findViewById(button).performClick();
		// Polls until the speed label shows the expected text after the click.
		Wait.until("speed " + speed, () -> text(R.id.pb_speed).equals(speed));
	}

	private ListView events()
	{
		live.findViewById(R.id.dvr_event).performClick();
		return (ListView) dialogWith(R.id.eventlist).findViewById(R.id.eventlist);
	}

	/** Row i as "time channel icon". */
	private static String row(ListView list, int i)
	{
		// Builds the row straight from the adapter with no recycled view, so any row can be read
		// without a layout pass.
		View row = list.getAdapter().getView(i, null, list);
		// The icon is given as the resource id its drawable came from.
		return ((TextView) row.findViewById(R.id.event_time)).getText() + " " + ((TextView) row.findViewById(R.id.event_ch)).getText()
				+ " " + shadowOf(((ImageView) row.findViewById(R.id.event_icon)).getDrawable()).getCreatedFromResId();
	}

	private static void waitRows(ListView list, int count, String first)
	{
		// Checking the first row as well stops an older page with the same count from passing.
		Wait.until(count + " rows from " + first, () -> list.getAdapter().getCount() == count && row(list, 0).equals(first));
	}

	private static AlertDialog filter(ListView list)
	{
		// The filter button sits in the event dialog, reached through the list's root view.
		list.getRootView().findViewById(R.id.eventFilter).performClick();
		return dialogWith(R.id.EventFilter_CHBtn);
	}

	@Test
	public void playbackFromAPickedTimeChangesSpeedPausesAndReturnsToLive()
	{
		open();
		AlertDialog selector = selector();
		// The selector shows where the recording starts and ends.
		assertEquals("2026/01/01 00:00:00", ((TextView) selector.findViewById(R.id.start_time)).getText().toString());
		assertEquals("2026/01/01 06:00:30", ((TextView) selector.findViewById(R.id.end_time)).getText().toString());
		// One step down on the hours wheel, so playback must start 3600 s before recordEnd.
		pick(selector, 0, R.id.time_minus);
		Wait.until("playback", () -> dvr.playback && shown(R.id.pb_ui) && shown(R.id.dvr_live));
		assertEquals(dvr.recordEnd - 3600, dvr.playFrom);
		assertEquals(live.getString(R.string.Text_In_PB), text(R.id.status_show));
		assertEquals("1X", text(R.id.pb_speed));

		// Fast forward goes from 1X to 2X, rewind goes back to 1X, and a second rewind goes to -2X
		// with no -1X between.
		waitSpeed(R.id.pb_ff, "2X");
		waitSpeed(R.id.pb_rw, "1X");
		waitSpeed(R.id.pb_rw, "-2X");
		live.findViewById(R.id.pb_pause).performClick();
		// Pause must show the play button; play then restores 1X and the pause button.
		Wait.until("paused", () -> dvr.paused && shown(R.id.pb_play) && !shown(R.id.pb_pause));
		waitSpeed(R.id.pb_play, "1X");
		Wait.until("playing", () -> !dvr.paused && shown(R.id.pb_pause) && !shown(R.id.pb_play));

		live.findViewById(R.id.dvr_live).performClick();
		// Live ends playback, hides the playback bar and status, and offers playback again.
		Wait.until("live", () -> !dvr.playback && !shown(R.id.pb_ui) && !shown(R.id.status_show) && shown(R.id.dvr_playback));
	}

	@Test
	public void aChannelInPlaybackShowsTheRecordedMoment()
	{
		open();
		pick(selector(), 0, R.id.time_minus);
		Wait.until("playback", () -> dvr.playback && shown(R.id.pb_ui));
		View cell = (View) Views.withText(live.findViewById(R.id.viewPager), "Gate").getParent();
		// Clicking the first cell shows channel 1 alone.
		cell.performClick();
		ChannelView picture = (ChannelView) ((ViewGroup) cell).getChildAt(0);
		// The picture must show the recorded time one hour before the end; only the tens of
		// seconds are fixed, because playback keeps moving.
		Wait.until("05:00:3x on the picture", () -> timeOn(picture).startsWith("2026/01/01 05:00:3"));
	}

	/** The text that the view draws over its picture. */
	private static String timeOn(View view)
	{
		StringBuilder drawn = new StringBuilder();
		// Collects every string passed to this drawText overload while the view draws onto a
		// 160x120 bitmap; other text-drawing overloads are not captured.
		view.draw(new Canvas(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				drawn.append(text);
			}
		});
		return drawn.toString();
	}

	@Test
	public void aPickOutsideTheRangeIsRefusedAndPlaybackStopsAtTheEnd()
	{
		open();
		// One hour up from the end lies past the recording, so the out-of-range message shows and
		// playback never starts.
		pick(selector(), 0, R.id.time_plus);
		dialogSaying(live.getString(R.string.Text_Out_Range));
		assertFalse(dvr.playback);

		// One second down gives recordEnd - 1: playback starts and reaches the end, which shows as
		// the play button coming back.
		pick(selector(), 2, R.id.time_minus);
		Wait.until("end frame", () -> dvr.playback && shown(R.id.pb_play) && !shown(R.id.pb_pause));
		assertEquals(dvr.recordEnd - 1, dvr.playFrom);
	}

	@Test
	public void aDVRWithoutRecordingShowsNoPlayback()
	{
		// With recordEnd 0 the DVR has no recording to offer.
		dvr.recordEnd = 0;
		open();
		live.findViewById(R.id.dvr_playback).performClick();
		dialogSaying(live.getString(R.string.Text_err_msg_8));
	}

	/** Connects as the list does for a push notification with this time, and waits for login. */
	private void openFromNotification(String time)
	{
		Bookmarks.add("Shop", BookmarkData.DEVICE_TYPE_DVR, "127.0.0.1", dvr.port(), "admin", "1234");
		// Built and then paused, as the list is when the live view covers it.
		BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().pause().get();
		Bundle notification = new Bundle();
		notification.putString("address", "127.0.0.1");
		notification.putString("time", time);
		// The bundle carries the address and the time a push notification would carry.
		list.connectWithNotification(notification);
		// The live view is built from the intent the list started.
		controller = Robolectric.buildActivity(DVRLiveActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		live = controller.get();
		Wait.until("login", () -> shown(R.id.dvr_playback));
	}

	@Test
	public void afterANotificationWithoutATimePlaybackIsPicked()
	{
		// Without a time, the user still picks playback as usual.
		openFromNotification(null);
		pick(selector(), 0, R.id.time_minus);
		Wait.until("playback", () -> dvr.playback && shown(R.id.pb_ui));
	}

	@Test
	public void afterANotificationTimeWithoutRecordingPlaybackSaysSo()
	{
		dvr.recordEnd = 0;
		// A time is given, but the DVR has no recording to play it from.
		openFromNotification("1767225600");
		live.findViewById(R.id.dvr_playback).performClick();
		dialogSaying(live.getString(R.string.Text_err_msg_8));
	}

	@Test
	public void theEventListShowsPagesWithIconTimeAndChannel()
	{
		open();
		ListView list = events();
		// Page one holds 10 of the 25 events, newest first. Event i is on channel i%4+1 and has
		// type M, A or L by i%3, so row 1 is a channel 2 alarm and row 2 a channel 3 video loss.
		waitRows(list, 10, "2026/01/01 05:50:30 CH 1 " + R.drawable.motion);
		assertEquals("2026/01/01 05:40:30 CH 2 " + R.drawable.alarm, row(list, 1));
		assertEquals("2026/01/01 05:30:30 CH 3 " + R.drawable.videoloss, row(list, 2));
		list.getRootView().findViewById(R.id.button2).performClick();
		// The next page starts at event 10: channel 10%4+1 = 3, type 10%3 = 1 (alarm), 100 minutes
		// older than row 0 of page one.
		waitRows(list, 10, "2026/01/01 04:10:30 CH 3 " + R.drawable.alarm);
		list.getRootView().findViewById(R.id.button2).performClick();
		// The last page holds the remaining 5 events, starting with event 20: channel 1, video
		// loss.
		waitRows(list, 5, "2026/01/01 02:30:30 CH 1 " + R.drawable.videoloss);
		// button1 goes back one page.
		list.getRootView().findViewById(R.id.button1).performClick();
		waitRows(list, 10, "2026/01/01 04:10:30 CH 3 " + R.drawable.alarm);
	}

	@Test
	public void aDVRWithoutEventsShowsNoEvent()
	{
		// An empty log makes the event button report that there are no events.
		dvr.events.clear();
		open();
		live.findViewById(R.id.dvr_event).performClick();
		dialogSaying(live.getString(R.string.Text_No_Event));
	}

	@Test
	public void tappingAnEventOnAnotherQuadPagePlaysItsChannelAloneThenLiveReturns() throws Exception
	{
		dvr.stop();
		// Six channels need a second quad page, which starts with channel 5.
		dvr = new StandInDVR("admin", "1234", "Gate", "Yard", "Hall", "Garage", "Lobby", "Roof").start();
		open();
		((ViewPager) live.findViewById(R.id.viewPager)).setCurrentItem(1);
		Wait.until("page 2", () -> dvr.streamChannel == 5);
		ListView list = events();
		waitRows(list, 10, "2026/01/01 05:50:30 CH 1 " + R.drawable.motion);
		// Row 1 is the channel 2 alarm, 1200 s before recordEnd; tapping it plays that channel
		// alone in event playback.
		shadowOf(list).performItemClick(1);
		Wait.until("event playback", () -> dvr.playback && dvr.single && dvr.streamChannel == 2 && shown(R.id.pb_ui)
				&& text(R.id.status_show).equals(live.getString(R.string.Text_In_Event)));
		assertEquals(dvr.recordEnd - 1200, dvr.playFrom);

		// Live ends event playback and hides its bar and status.
		live.findViewById(R.id.dvr_live).performClick();
		Wait.until("live", () -> !dvr.playback && !shown(R.id.pb_ui) && !shown(R.id.status_show));
	}

	@Test
	public void withoutDeviceFilteringTheFilterNarrowsThePageOnThePhoneAndKeepsItOnTheNext()
	{
		// With device filtering off, the phone filters only the page it holds.
		dvr.deviceFilter = false;
		open();
		ListView list = events();
		waitRows(list, 10, "2026/01/01 05:50:30 CH 1 " + R.drawable.motion);
		AlertDialog filter = filter(list);
		((CheckBox) filter.findViewById(R.id.EventFilter_ChannelCheck)).setChecked(true);
		filter.findViewById(R.id.EventFilter_CHBtn).performClick();
		// Item 1 of the channel list is channel 2, and the button then shows "CH 2".
		shadowOf((ListView) dialogWith(R.id.EventFilter_ChSelector).findViewById(R.id.EventFilter_ChSelector)).performItemClick(1);
		assertEquals("CH 2", ((Button) filter.findViewById(R.id.EventFilter_CHBtn)).getText().toString());
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Page one's channel 2 events are 1, 5 and 9: an alarm first, and last event 9 (9%3 = 0,
		// motion), 90 minutes older than row 0.
		waitRows(list, 3, "2026/01/01 05:40:30 CH 2 " + R.drawable.alarm);
		assertEquals("2026/01/01 04:20:30 CH 2 " + R.drawable.motion, row(list, 2));

		// The filter stays on for the next page, where events 13 and 17 are on channel 2.
		list.getRootView().findViewById(R.id.button2).performClick();
		waitRows(list, 2, "2026/01/01 03:40:30 CH 2 " + R.drawable.alarm);
	}

	@Test
	public void withDeviceFilteringTheConditionGoesToTheDVRAndItsAnswerIsShown()
	{
		open();
		ListView list = events();
		waitRows(list, 10, "2026/01/01 05:50:30 CH 1 " + R.drawable.motion);
		AlertDialog filter = filter(list);
		((CheckBox) filter.findViewById(R.id.EventFilter_TypeCheck)).setChecked(true);
		((RadioButton) filter.findViewById(R.id.EventFilter_RadioAlarm)).setChecked(true);
		((CheckBox) filter.findViewById(R.id.EventFilter_TimeCheck)).setChecked(true);
		// Opens the dialog that sets the filter's start time.
		filter.findViewById(R.id.EventFilter_StartTime).performClick();
		AlertDialog time = dialogWith(R.id.EventFilter_time);
		((DatePicker) time.findViewById(R.id.EventFilter_date)).updateDate(2026, 0, 1);
		((TimePicker) time.findViewById(R.id.EventFilter_time)).setHour(3);
		((TimePicker) time.findViewById(R.id.EventFilter_time)).setMinute(40);
		// OK copies the picked time onto the filter's start button.
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("start 03:40", () -> ((Button) filter.findViewById(R.id.EventFilter_StartTime)).getText().toString()
				.equals("2026/01/01 03:40:00"));
		// The DVR filters its whole log: alarms are every third event from event 1, and those no
		// older than the start time are events 1, 4, 7, 10 and 13, which makes five rows.
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The alarms of the whole log since 03:40, not only of the page shown.
		waitRows(list, 5, "2026/01/01 05:40:30 CH 2 " + R.drawable.alarm);
		assertEquals("2026/01/01 03:40:30 CH 2 " + R.drawable.alarm, row(list, 4));
	}

	@Test
	public void runFilterKeepsTheEventsMatchingEverySetPart()
	{
		// Three events, at times 100, 200 and 300.
		EventList list = new EventList(new ArrayList<EventInfo>(Arrays.asList(new EventInfo('M', 1, 100),
				new EventInfo('A', 2, 200), new EventInfo('A', 1, 300))));
		list.setFilterCondition(new EventFilterCondition(1, 0, 0, 'A'));
		list.runFilter();
		// Only the third event, at time 300, survives the first condition.
		assertEquals(300, list.getEvents().get(0).getTime());
		assertEquals(1, list.getEvents().size());
		list.setFilterCondition(new EventFilterCondition(0, 100, 200, (char) 0));
		list.runFilter();
		// The second condition keeps two of the three events, so each run starts from the full
		// list and not from the previous result.
		assertEquals(2, list.getEvents().size());
		list.setFilterCondition(null);
		list.runFilter();
		// A null condition keeps every event.
		assertEquals(3, list.getEvents().size());
	}

	@Test
	public void timeWheelsWrapAround()
	{
		TimePickerItem hours = (TimePickerItem) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.time_picker_item, null);
		// A limit of 24 gives values 0 to 23.
		hours.setLimit(24);
		hours.setCurrentValue(23);
		hours.findViewById(R.id.time_plus).performClick();
		// Plus at 23 wraps to 0, shown with two digits as "00"; minus then wraps back to 23.
		assertEquals(0, hours.getValue());
		assertEquals("00", ((TextView) hours.findViewById(R.id.time_num)).getText().toString());
		hours.findViewById(R.id.time_minus).performClick();
		assertEquals(23, hours.getValue());
	}
}
