/*
 * Starts NotificationDialogActivity with the address, ch, time and msg extras a push message
 * carries, then checks how it splits msg into type and time and what its stand and connect buttons
 * do to the activity and to MyApp. Each test builds its own dialog through open. The after hook
 * clears the GlobalSetting singleton, which would otherwise carry a notification mode into later
 * tests.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notification dialog, started with the extras a push message carries. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDialogActivityTest
{
	/** The app-wide setting outlives a test; leave no notification mode behind. */
	@After
	public void clearAppSetting()
	{
		GlobalSetting.getInstance().setAppSetting(null);
	}

	private static NotificationDialogActivity open(String msg)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationDialogActivity.class);
		// Only msg differs between tests; time is later expected back unchanged in the stored
		// notification.
		intent.putExtra("address", "127.0.0.1").putExtra("ch", "3").putExtra("time", "1700000000").putExtra("msg", msg);
		// setup takes the activity through create, start and resume, so its views are filled
		// before the test reads them.
		return Robolectric.buildActivity(NotificationDialogActivity.class, intent).setup().get();
	}

	private static String text(NotificationDialogActivity dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsAddressChannelTypeAndTime()
	{
		// Type is the part of msg before the @ and time the part after it, while the channel comes
		// from the ch extra.
		NotificationDialogActivity dialog = open("Motion @ 10:15");
		assertEquals("127.0.0.1", text(dialog, R.id.notification_address_text));
		assertEquals("3", text(dialog, R.id.notification_channel_text));
		assertEquals("Motion", text(dialog, R.id.notification_type_text));
		assertEquals("10:15", text(dialog, R.id.notification_dateTime_text));
	}

	@Test
	public void messageWithoutSeparatorShowsNone()
	{
		// With no @, the channel also shows "None", even though the ch extra is "3".
		NotificationDialogActivity dialog = open("Motion");
		assertEquals("None", text(dialog, R.id.notification_channel_text));
		assertEquals("None", text(dialog, R.id.notification_type_text));
		assertEquals("None", text(dialog, R.id.notification_dateTime_text));
	}

	@Test
	public void standCloses()
	{
		NotificationDialogActivity dialog = open("Motion @ 10:15");
		dialog.findViewById(R.id.notification_stand).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void connectWhileConnectingWarnsAndStays()
	{
		NotificationDialogActivity dialog = open("Motion @ 10:15");
		MyApp app = (MyApp) dialog.getApplication();
		// The flag is set before the click, so connect finds a connection already under way.
		app.setIsConnecting(true);
		dialog.findViewById(R.id.notification_connect).performClick();

		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getString(R.string.Text_Device_Connecting), shadowOf(warning).getMessage().toString());
		assertFalse(dialog.isFinishing());
		// The notification is not stored when the warning shows.
		assertFalse(app.isConnectWithNotification());
	}

	@Test
	public void connectStoresTheNotificationAndOpensTheList()
	{
		NotificationDialogActivity dialog = open("Motion @ 10:15");
		MyApp app = (MyApp) dialog.getApplication();
		dialog.findViewById(R.id.notification_connect).performClick();

		assertTrue(app.isConnectWithNotification());
		assertEquals("127.0.0.1", app.getNotificationInfo().getAddress());
		assertEquals("3", app.getNotificationInfo().getCh());
		assertEquals("1700000000", app.getNotificationInfo().getTime());
		// With no list running, connect starts BookListActivity and closes the dialog.
		assertEquals(BookListActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void connectWithTheListRunningOnlyCloses()
	{
		NotificationDialogActivity dialog = open("Motion @ 10:15");
		((MyApp) dialog.getApplication()).setActivityRunning(true);
		dialog.findViewById(R.id.notification_connect).performClick();
		assertNull(shadowOf(dialog).getNextStartedActivity());
		assertTrue(dialog.isFinishing());
	}
}
