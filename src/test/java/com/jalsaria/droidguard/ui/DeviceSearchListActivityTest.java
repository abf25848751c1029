package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.standin.StandInCamera;
import com.jalsaria.testutil.Bookmarks;
import com.jalsaria.testutil.Views;
import com.jalsaria.testutil.Wait;
import com.jalsaria.utils.DeviceSearchThread;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Device search, adding a bookmark from a result, quick connect and network setup. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchListActivityTest
{
	/**
	 * Started before each test; its search port goes into the system properties and its HTTP port
	 * into bookmarks.
	 */
	private StandInCamera camera;
	/**
	 * Set by startSearch; returnFrom pauses and resumes it around each delivered result.
	 */
	private ActivityController<DeviceSearchListActivity> controller;
	private DeviceSearchListActivity list;

	@Before
	public void startCamera() throws Exception
	{
		// Started first because its search port is read just below.
		camera = new StandInCamera().start();
		System.setProperty("devicesearch.address", "127.0.0.1");
		System.setProperty("devicesearch.port", Integer.toString(camera.getSearchPort()));
	}

	@After
	public void stopCamera()
	{
		camera.stop();
		// Cleared so that these properties do not carry over into later tests.
		System.clearProperty("devicesearch.address");
		System.clearProperty("devicesearch.port");
	}

	/** Opens the search list from the start screen, as a user does, without waiting for the search. */
	private void startSearch()
	{
		SelectionPage start = Robolectric.buildActivity(SelectionPage.class).setup().get();
		// Found by the button's text, as a user would find it.
		Views.withText(start.getWindow().getDecorView(), start.getString(R.string.Btn_DeviceSearch)).performClick();
		Intent search = shadowOf(start).getNextStartedActivity();
		// Leaves no intent from the start screen behind for later checks of started activities.
		shadowOf(start).clearNextStartedActivities();
		controller = Robolectric.buildActivity(DeviceSearchListActivity.class, search).setup();
		list = controller.get();
	}

	/** Opens the search list and waits until its first search has ended. */
	private void openList()
	{
		startSearch();
		waitForSearch();
	}

	private void waitForSearch()
	{
		// The refresh button is disabled while a search runs, so enabled again means the search
		// has ended.
		Wait.until("the search to end", () -> list.findViewById(R.id.ds_list_refresh).isEnabled());
	}

	private View row(int position)
	{
		ListView listView = (ListView) list.findViewById(R.id.ds_listview);
		// Lays out the adapter's rows so getChildAt returns them.
		shadowOf(listView).populateItems();
		return listView.getChildAt(position);
	}

	private String rowText(int position)
	{
		return ((TextView) row(position).findViewById(R.id.infotext)).getText().toString();
	}

	private boolean rowChecked(int position)
	{
		// A bookmarked address shows as a visible check mark image on the row.
		return row(position).findViewById(R.id.imagechecked).getVisibility() == View.VISIBLE;
	}

	/** Taps the first result and picks an option: 0 quick connect, 1 add bookmark, 2 network setup. */
	private void chooseOption(int option)
	{
		shadowOf((ListView) list.findViewById(R.id.ds_listview)).performItemClick(0);
		// The option index is the item position in the dialog that the row tap opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	private <T extends Activity> T openChild(Class<T> type)
	{
		// Child screens are started for a result; the class is checked before the child is built
		// from the same intent.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the child's result back to the list the way the system does when the child closes. */
	private void returnFrom(Activity child)
	{
		controller.pause();
		// The request intent, the result code and the result intent are all taken from the child
		// as it finished.
		shadowOf(list).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		controller.resume();
		// Runs work posted to the main thread, such as toasts and list updates, before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String value)
	{
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Network setup option, then the authentication dialog answered with these credentials. */
	private void authenticate(String user, String password)
	{
		chooseOption(2);
		AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) auth.findViewById(R.id.auth_user)).setText(user);
		((EditText) auth.findViewById(R.id.auth_pwd)).setText(password);
		// The positive button sends the typed credentials to the camera.
		auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void searchListsTheCameraWithCheckMarkForBookmarkedIp()
	{
		Bookmarks.add("Front door", 1, "127.0.0.1", camera.getHttpPort(), "Admin", "1234");
		openList();
		// The row shows the device name and its IP on two lines.
		assertEquals("StandInCam\n127.0.0.1", rowText(0));
		assertEquals("00:1A:2B:3C:4D:5E", ((TextView) row(0).findViewById(R.id.mactext)).getText().toString());
		assertTrue(rowChecked(0));
	}

	@Test
	public void noDeviceAlertThenRefreshSearchesAgain() throws Exception
	{
		// Bound to a free loopback port that never replies; it is closed only after openList has
		// seen the search end.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			System.setProperty("devicesearch.port", Integer.toString(silent.getLocalPort()));
			openList();
		}
		assertEquals(list.getString(R.string.Text_No_Device),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, ((ListView) list.findViewById(R.id.ds_listview)).getCount());

		System.setProperty("devicesearch.port", Integer.toString(camera.getSearchPort()));
		list.findViewById(R.id.ds_list_refresh).performClick();
		// Disabled right away, before the second search ends.
		assertFalse(list.findViewById(R.id.ds_list_refresh).isEnabled());
		waitForSearch();
		assertEquals("StandInCam\n127.0.0.1", rowText(0));
	}

	@Test
	public void resultIsTakenOnTheMainThreadAlsoWhenTheSearchEndsWhilePaused() throws Exception
	{
		Bookmarks.add("Front door", 1, "127.0.0.1", camera.getHttpPort(), "Admin", "1234");
		startSearch();
		controller.pause();
		// Joining the search thread, at most 5 s, ensures its result is already posted before the
		// looper runs.
		list.dsThread.join(5000);
		// The result is applied while the list is still paused; the check mark after the resume
		// shows it was not lost.
		shadowOf(Looper.getMainLooper()).idle();
		controller.resume();
		assertTrue(rowChecked(0));

		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			System.setProperty("devicesearch.port", Integer.toString(silent.getLocalPort()));
			list.findViewById(R.id.ds_list_refresh).performClick();
			// The silent port makes this search end with no device, but its result stays posted
			// until the looper runs.
			list.dsThread.join(5000);
		}
		// A row tapped before the main thread takes the empty result is still the device shown.
		shadowOf((ListView) list.findViewById(R.id.ds_listview)).performItemClick(0);
		// The alert title is the IP of the tapped row, so the row still holds the earlier device.
		assertEquals("127.0.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		waitForSearch();
		// Once the empty result is taken, the list has no rows.
		assertEquals(0, ((ListView) list.findViewById(R.id.ds_listview)).getCount());
	}

	@Test
	public void addBookmarkFromResultToastsCreatedAndChecksTheRow()
	{
		openList();
		assertFalse(rowChecked(0));
		chooseOption(1);
		// Option 1 opens the bookmark editor filled from the search result.
		BookmarkEditActivity editor = openChild(BookmarkEditActivity.class);
		assertEquals("StandInCam", text(editor, R.id.bookmark_name));
		assertEquals("127.0.0.1", text(editor, R.id.bookmark_address));
		assertEquals(Integer.toString(camera.getHttpPort()), text(editor, R.id.bookmark_port));
		// Address and port come from the device and cannot be edited; only the name and the
		// credentials can.
		assertFalse(editor.findViewById(R.id.bookmark_address).isEnabled());
		assertFalse(editor.findViewById(R.id.bookmark_port).isEnabled());
		type(editor, R.id.bookmark_user, "Admin");
		type(editor, R.id.bookmark_pwd, "1234");
		editor.findViewById(R.id.bm_editor_save).performClick();
		// Saving finishes the editor, whose result then reaches the list through returnFrom.
		assertTrue(editor.isFinishing());

		returnFrom(editor);
		assertEquals(list.getString(R.string.Text_Create_Bookmark_Success), ShadowToast.getTextOfLatestToast());
		// The new bookmark matches the row's IP, so the check mark now shows.
		assertTrue(rowChecked(0));
	}

	@Test
	public void quickConnectEditsCredentialsAndStartsThePlayer()
	{
		openList();
		chooseOption(0);
		QuickConnectEditActivity credentials = openChild(QuickConnectEditActivity.class);
		// The quick connect screen opens with Admin and 1234 filled in.
		assertEquals("Admin", text(credentials, R.id.qc_user));
		assertEquals("1234", text(credentials, R.id.qc_pwd));
		assertEquals("127.0.0.1", text(credentials, R.id.qc_address));
		assertFalse(credentials.findViewById(R.id.qc_address).isEnabled());
		assertFalse(credentials.findViewById(R.id.qc_port).isEnabled());
		// Only the password is changed, and the player intent below must carry the edited value.
		type(credentials, R.id.qc_pwd, "secret");
		Views.withText(credentials.getWindow().getDecorView(), "OK").performClick();

		returnFrom(credentials);
		Intent player = shadowOf(list).getNextStartedActivity();
		assertEquals(IPCamPlayerActivity.class.getName(), player.getComponent().getClassName());
		// The connection goes to the player as a BookmarkData under the "serializeBookmark" extra.
		BookmarkData site = (BookmarkData) player.getSerializableExtra("serializeBookmark");
		assertEquals("127.0.0.1", site.getAddress());
		assertEquals(camera.getHttpPort(), site.getPort());
		assertEquals("secret", site.getPassword());
	}

	@Test
	public void networkSetupAuthenticatesValidatesAndSendsSettingsToTheDevice()
	{
		openList();
		authenticate("Admin", "1234");
		// Authentication goes over the network, so the settings screen starts later.
		Wait.until("the settings screen", () -> shadowOf(list).peekNextStartedActivityForResult() != null);
		NetworkSettingActivity settings = openChild(NetworkSettingActivity.class);
		// DHCP starts checked, and the IP field stays disabled while it is on.
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBox_dhcp)).isChecked());
		assertEquals("127.0.0.1", text(settings, R.id.device_setting_ip));
		assertFalse(settings.findViewById(R.id.device_setting_ip).isEnabled());

		// Unchecking DHCP enables the address fields.
		settings.findViewById(R.id.checkBox_dhcp).performClick();
		// The last octet, 256, is out of range, so OK must show the invalid input toast and keep
		// the screen open.
		type(settings, R.id.device_setting_ip, "127.0.0.256");
		settings.findViewById(R.id.device_setting_ok).performClick();
		assertEquals(settings.getString(R.string.Text_Invalid_Input), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());

		type(settings, R.id.device_setting_ip, "127.0.0.2");
		type(settings, R.id.device_setting_gateway, "127.0.0.9");
		settings.findViewById(R.id.device_setting_ok).performClick();
		assertTrue(settings.isFinishing());
		Wait.until("the camera to apply the settings", () -> "static".equals(camera.get(StandInCamera.BOOT_PROTO)));
		assertEquals("127.0.0.9", camera.get(StandInCamera.GATEWAY));

		returnFrom(settings);
		assertEquals(list.getString(R.string.Text_SetIP_Success), ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.ds_list_refresh).performClick();
		waitForSearch();
		// A new search finds the camera at the address it was just given.
		assertEquals("StandInCam\n127.0.0.2", rowText(0));
	}

	@Test
	public void networkSetupWithWrongPasswordToastsAuthenticationFailed()
	{
		openList();
		authenticate("Admin", "wrong");
		String failed = list.getString(R.string.Text_Fail_Auth);
		Wait.until("the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// A failed authentication starts no settings screen.
		assertEquals(null, shadowOf(list).getNextStartedActivityForResult());
	}

	@Test
	public void backDuringSearchCancelsItWithoutResult() throws Exception
	{
		// Back during a search must finish the list and drop the search result.
		startSearch();
		Thread search = list.dsThread;
		list.findViewById(R.id.ds_list_back).performClick();
		assertTrue(list.isFinishing());
		search.join(5000);
		// Any result the search thread posted runs here; no adapter and no no-device alert means
		// it was dropped.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ((ListView) list.findViewById(R.id.ds_listview)).getAdapter());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// The system's back key, the screen then destroyed, ends it the same way.
		startSearch();
		search = list.dsThread;
		// The back key's down and up events are both sent.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Destroying the screen while the search runs must also drop its result.
		controller.pause().stop().destroy();
		search.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ((ListView) list.findViewById(R.id.ds_listview)).getAdapter());
	}

	@Test
	public void checkIfValidIpAcceptsOnlyDottedQuadsOf0To255()
	{
		// Valid values are four dot-separated numbers from 0 to 255.
		for (String ip : new String[] { "0.0.0.0", "255.255.255.255", "192.168.1.10" })
			assertTrue(ip, DeviceSearchThread.checkIfValidIP(ip));
		// Rejected values: empty, 256, three parts, a trailing dot, five parts, letters, an empty
		// part, a leading space, a negative part and four digits.
		for (String ip : new String[] { "", "256.1.1.1", "1.2.3", "1.2.3.4.", "1.2.3.4.5", "a.b.c.d", "1..3.4", " 1.2.3.4",
				"1.2.3.-4", "1234.1.1.1" })
			assertFalse(ip, DeviceSearchThread.checkIfValidIP(ip));
	}
}
