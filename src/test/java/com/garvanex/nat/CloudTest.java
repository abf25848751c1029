/*
 * Drives the cloud-site screens end to end under Robolectric. Each test starts a two-channel DVR
 * server and a cloud service holding the accounts, points the app at the cloud through a system
 * property, then walks through the bookmark chooser, the editor, the device list and the live
 * view. The helpers chain together: openList stores a cloud bookmark and opens its device list,
 * names waits for rows and reads them, pick taps a row and returns the intent it starts, and watch
 * opens the live view and waits until both channels have decoded a frame. The live controller is
 * the only state a test hands to the teardown.
 */
package com.garvanex.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.droidguard.ui.BookmarkEditActivity;
import com.jalsaria.droidguard.ui.DVRLiveActivity;
import com.jalsaria.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.standin.StandInCloud;
import com.jalsaria.standin.StandInCloud.Connect;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cloud sites: the chooser, the cloud site editor, the device list and the connections to
 * a DVR, directly or by NAT, against a stand-in cloud service and a stand-in DVR. The account
 * me@example.com holds devices; boss@example.com holds companies 42 (one device) and 43 (none).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest
{
	private StandInDVR dvr;
	private StandInCloud cloud;
	/**
	 * Set only by watch, so it stays null in tests that never open the live view, and stop skips
	 * its teardown.
	 */
	private ActivityController<DVRLiveActivity> live;

	@Before
	public void start() throws Exception
	{
		// The app-wide settings are bound to the application before any activity reads them; stop
		// unbinds them so one test's state doesn't leak into the next.
		GlobalSetting.getInstance().setAppSetting((MyApp) RuntimeEnvironment.getApplication());
		// The two channel titles are the ones watch looks for in the live view's pager.
		dvr = new StandInDVR("admin", "1234", "Gate", "Yard").start();
		// The first account's four devices cover one Connect mode each, in the order the tests tap
		// them as rows 0 to 3: direct, nat, full and admin.
		cloud = new StandInCloud().account("me@example.com", "pw")
				.device("me@example.com", "D1", "Shop", dvr, Connect.direct)
				.device("me@example.com", "D2", "Depot", dvr, Connect.nat)
				.device("me@example.com", "D3", "Busy", dvr, Connect.full)
				.device("me@example.com", "D4", "Taken", dvr, Connect.admin)
				.account("boss@example.com", "pw").company("boss@example.com", "42", "Acme")
				.company("boss@example.com", "43", "Empty").device("boss@example.com..42", "D9", "Plant", dvr, Connect.direct)
				.start();
		// The editor test expects its register and forgot-password pages under this URL, so the
		// app's cloud addresses come from this property.
		System.setProperty("cloud.url", cloud.url());
		CloudConnector.setURL(8);
	}

	@After
	public void stop()
	{
		if (live != null)
		{
			// Pausing and stopping the live view is expected to log out and finish it; the wait
			// keeps the DVR running until then.
			live.pause().stop();
			Wait.until("logged out", () -> live.get().isFinishing());
		}
		cloud.stop();
		dvr.stop();
		// Cleared so the next test's start sets the port of its own cloud service.
		System.clearProperty("cloud.url");
		GlobalSetting.getInstance().setAppSetting(null);
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String latestMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" while no alert has been shown yet, so dialogSaying can poll without a null
		// check.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static AlertDialog dialogSaying(String message)
	{
		// Polls because the alerts follow replies that arrive off the test thread; once matched,
		// the latest dialog is the one returned.
		Wait.until("dialog " + message, () -> message.equals(latestMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The bookmark list's Connect on a stored cloud row. */
	private static CloudDeviceList openList(String user, String password)
	{
		// A cloud row is stored with an empty address and port 0, the same way the editor saves
		// one.
		Bookmarks.add("Cloud", BookmarkData.DEVICE_AVX_CLOUD, "", 0, user, password);
		return Bookmarks.openFirstRow(CloudDeviceList.class).get();
	}

	private static ListView items(CloudDeviceList list)
	{
		return (ListView) list.findViewById(R.id.dvlist_view);
	}

	/** The names the list shows, once it shows some. */
	private static String names(CloudDeviceList list)
	{
		ListView view = items(list);
		// Rows come from the cloud reply, so this waits; an empty list times out here rather than
		// giving "".
		Wait.until("list", () -> view.getAdapter().getCount() > 0);
		StringBuilder names = new StringBuilder();
		// For the device account this gives "Shop Depot Busy Taken": one space after each name,
		// with the last space trimmed.
		for (int i = 0; i < view.getAdapter().getCount(); i++)
			names.append(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.device_name)).getText()).append(' ');
		return names.toString().trim();
	}

	/** Taps a row and returns the activity it starts. */
	private static Intent pick(CloudDeviceList list, int row)
	{
		// Called only for its wait, so the click lands on a filled adapter.
		names(list);
		shadowOf(items(list)).performItemClick(row);
		// Peeking leaves the intent queued, so getNextStartedActivity below still returns it.
		Wait.until("next screen", () -> shadowOf(list).peekNextStartedActivity() != null);
		return shadowOf(list).getNextStartedActivity();
	}

	/** Opens the live view and waits for the frames of both channels. */
	private DVRLiveActivity watch(Intent intent)
	{
		live = Robolectric.buildActivity(DVRLiveActivity.class, intent).setup();
		ViewGroup pager = (ViewGroup) live.get().findViewById(R.id.viewPager);
		// A channel counts as streaming once its ChannelView, child 0 of the title's cell because
		// setChannelView inserts it there, reports a decoded width above 0, which needs a decoded
		// frame.
		for (String title : new String[] { "Gate", "Yard" })
			Wait.until("frames of " + title, () -> Views.withText(pager, title) != null
					&& ((ChannelView) ((ViewGroup) Views.withText(pager, title).getParent()).getChildAt(0)).getDecodedWidth() > 0);
		return live.get();
	}

	@Test
	public void chooserOpensEitherEditorAndASavedCloudSiteClosesItWithItsResult()
	{
		ActivityController<BookmarkChoose> chooser = Robolectric.buildActivity(BookmarkChoose.class).setup();
		chooser.get().findViewById(R.id.btn_manually).performClick();
		assertEquals(BookmarkEditActivity.class.getName(),
				shadowOf(chooser.get()).getNextStartedActivity().getComponent().getClassName());

		chooser.get().findViewById(R.id.btn_cloud).performClick();
		// The cloud editor is started for a result, so the test builds it from the captured intent
		// and later hands its result code back by hand.
		ShadowActivity.IntentForResult request = shadowOf(chooser.get()).getNextStartedActivityForResult();
		CloudSiteEditor editor = Robolectric.buildActivity(CloudSiteEditor.class, request.intent).setup().get();
		type(editor, R.id.cloud_name, "Cloud");
		type(editor, R.id.cloud_email, "me@example.com");
		type(editor, R.id.cloud_pw, "pw");
		editor.findViewById(R.id.bm_editor_save).performClick();
		// In the empty store, the first saved bookmark gets id 1.
		BookmarkData saved = Bookmarks.get(1);
		assertEquals(BookmarkData.DEVICE_AVX_CLOUD, saved.getDeviceType());
		assertEquals("me@example.com", saved.getUsername());

		shadowOf(chooser.get()).receiveResult(request.intent, shadowOf(editor).getResultCode(), null);
		assertTrue(chooser.get().isFinishing());
		assertEquals(CloudSiteEditor.RESULT_ADD, shadowOf(chooser.get()).getResultCode());
	}

	@Test
	public void cloudEditorAlertsOnAnEmptyFieldUpdatesItsRowAndOpensTheAccountPages()
	{
		CloudSiteEditor creator = Robolectric.buildActivity(CloudSiteEditor.class).setup().get();
		creator.findViewById(R.id.button1).performClick();
		// button1 opens the account registration page as a VIEW intent.
		Intent page = shadowOf(creator).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(cloud.url() + "/register", page.getDataString());
		creator.findViewById(R.id.forgot_pw).performClick();
		assertEquals(cloud.url() + "/forgotpw", shadowOf(creator).getNextStartedActivity().getDataString());

		// The returned row id is passed as "rID", which opens the editor on that row.
		long rid = Bookmarks.add("Cloud", BookmarkData.DEVICE_AVX_CLOUD, "", 0, "me@example.com", "pw");
		CloudSiteEditor editor = Robolectric.buildActivity(CloudSiteEditor.class,
				new Intent().putExtra("rID", rid)).setup().get();
		// The forgot-password link is hidden when an existing row is edited.
		assertEquals(View.GONE, editor.findViewById(R.id.forgot_pw).getVisibility());
		type(editor, R.id.cloud_pw, "");
		editor.findViewById(R.id.bm_editor_save).performClick();
		// An empty password is refused with the empty-field alert, and nothing is saved.
		assertEquals(editor.getString(R.string.Text_Empty_Field), latestMessage());

		type(editor, R.id.cloud_pw, "new");
		editor.findViewById(R.id.bm_editor_save).performClick();
		assertEquals(CloudSiteEditor.RESULT_UPDATE, shadowOf(editor).getResultCode());
		assertEquals("new", Bookmarks.get(rid).getPassword());
		// An update keeps the address empty and adds no second row.
		assertEquals("", Bookmarks.get(rid).getAddress());
		assertEquals(1, Bookmarks.count());
	}

	@Test
	public void connectingACloudRowListsTheAccountsDevices()
	{
		assertEquals("Shop Depot Busy Taken", names(openList("me@example.com", "pw")));
	}

	@Test
	public void aCompanyAccountListsCompaniesAndATapListsThatCompanysDevices()
	{
		CloudDeviceList companies = openList("boss@example.com", "pw");
		assertEquals("Acme Empty", names(companies));
		Intent next = pick(companies, 0);
		// The company's list opens with a bookmark whose user name is the account name, two dots
		// and the company id.
		assertEquals("boss@example.com..42", ((BookmarkData) next.getSerializableExtra("serializeBookmark")).getUsername());
		assertEquals("Plant", names(Robolectric.buildActivity(CloudDeviceList.class, next).setup().get()));
	}

	@Test
	public void aCompanyWithoutDevicesAlertsAndLeaves()
	{
		CloudDeviceList companies = openList("boss@example.com", "pw");
		CloudDeviceList empty = Robolectric.buildActivity(CloudDeviceList.class, pick(companies, 1)).setup().get();
		// Pressing OK on the alert is what closes the empty company's list.
		dialogSaying(empty.getString(R.string.Text_No_Device_In_Company)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("leaving", () -> empty.isFinishing());
	}

	@Test
	public void aRefusedAccountShowsTheListFailedAlert()
	{
		CloudDeviceList list = openList("me@example.com", "wrong");
		dialogSaying(list.getString(R.string.Text_Failed_DeviceList));
	}

	@Test
	public void aDirectDeviceOpensTheLiveViewLoggedInWithTheCloudsAccount()
	{
		Intent intent = pick(openList("me@example.com", "pw"), 0);
		BookmarkData site = (BookmarkData) intent.getSerializableExtra("serializeBookmark");
		// The bookmark carries the DVR's own user name and the port its server listens on;
		// dvr.loggedIn then shows that the live view logged in with them.
		assertEquals("admin", site.getUsername());
		assertEquals(dvr.port(), site.getPort());
		watch(intent);
		assertTrue(dvr.loggedIn);
	}

	@Test
	public void aNATDeviceStreamsOnceTheRelaySessionOpens()
	{
		Intent intent = pick(openList("me@example.com", "pw"), 1);
		// A NAT device's intent carries CloudInfo text with the channel count, 2 here to match the
		// DVR's two titles.
		assertTrue(intent.getStringExtra("CloudInfo").contains("channels=2"));
		DVRLiveActivity view = watch(intent);
		// When the relay session opens, no relay notice is shown.
		assertNotEquals(view.getString(R.string.Text_Before_Relay), latestMessage());
	}

	@Test
	public void aFailedNATShowsTheRelayNoticeAndStreamsAnyway()
	{
		// Makes NAT fail, so the relay notice must appear while watch still waits for frames from
		// both channels.
		cloud.natFails = true;
		DVRLiveActivity view = watch(pick(openList("me@example.com", "pw"), 1));
		assertEquals(view.getString(R.string.Text_Before_Relay), latestMessage());
	}

	@Test
	public void aFullDeviceAndAnotherAdminShowTheirAlerts()
	{
		CloudDeviceList list = openList("me@example.com", "pw");
		names(list);
		// Rows 2 and 3 start no live view; each shows its own alert, and OK on the first must be
		// pressed before the next row is tapped.
		shadowOf(items(list)).performItemClick(2);
		dialogSaying(list.getString(R.string.Text_err_msg_5)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(items(list)).performItemClick(3);
		dialogSaying(list.getString(R.string.Text_err_msg_6));
	}
}
