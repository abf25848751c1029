/*
 * Robolectric tests drive BookListActivity through its rows, the Connect/Edit/Delete dialog, the
 * about and help buttons, and the add, edit and delete flows. Bookmarks are seeded through the
 * Bookmarks helper before the list opens. openList keeps its ActivityController in a field. The
 * add and edit tests pause the list, build BookmarkEditActivity from the intent the list started
 * for a result, and drive the editor; returnResult then feeds the editor's result back into that
 * same list and resumes it. Dialog checks read ShadowAlertDialog's latest dialog, so each check
 * must follow the action that opened the dialog.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.testutil.Bookmarks;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bookmark list, and adding, editing and deleting a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest
{
	/**
	 * Set by openList. returnResult and the pause and configuration-change steps use it, so each
	 * test must call openList before them.
	 */
	private ActivityController<BookListActivity> controller;

	private BookListActivity openList()
	{
		// setup() takes the activity through create, start and resume, so only bookmarks added
		// before this call are there when it first loads.
		controller = Robolectric.buildActivity(BookListActivity.class).setup();
		return controller.get();
	}

	private static View row(BookListActivity list, int position)
	{
		ListView listView = (ListView) list.findViewById(R.id.bookmark_list);
		// Robolectric runs no real layout pass, so this makes the ListView create its child rows
		// from the adapter; without it getChildAt would find no row.
		shadowOf(listView).populateItems();
		return listView.getChildAt(position);
	}

	/** Taps a row and returns the Connect / Edit / Delete dialog. */
	private static AlertDialog tapRow(BookListActivity list, int position)
	{
		ListView listView = (ListView) list.findViewById(R.id.bookmark_list);
		// Runs the list's item-click handling for that adapter position, as a tap on the row
		// would.
		shadowOf(listView).performItemClick(position);
		// Whatever dialog was shown last is returned, so the click must open its dialog before
		// this line runs.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void choose(AlertDialog options, int item)
	{
		// Items are picked by index in the dialog's order: 0 Connect, 1 Edit, 2 Delete.
		shadowOf(options).clickOnItem(item);
	}

	private static String latestAlertMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void setText(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Returns the editor's result to the list the way the system does. */
	private void returnResult(ShadowActivity.IntentForResult request, BookmarkEditActivity editor)
	{
		ShadowActivity shadowEditor = shadowOf(editor);
		// The original request intent carries the request code the list used, so onActivityResult
		// can match this result. The code and data are what the editor set before finishing.
		shadowOf(controller.get()).receiveResult(request.intent, shadowEditor.getResultCode(), shadowEditor.getResultIntent());
		// The list was paused while the editor was up; resuming mirrors its return to the
		// foreground before its rows are checked.
		controller.resume();
	}

	@Test
	public void rowsShowNamesAndIcons() throws Exception
	{
		// add returns the bookmark's row id, which names its thumbnail file site_<id>.png in the
		// app's files directory.
		long withThumbnail = Bookmarks.add("Front door", BookmarkData.DEVICE_TYPE_IPCAM, "127.0.0.1", 80, "Admin", "1234");
		Bookmarks.add("Garage", BookmarkData.DEVICE_TYPE_IPCAM, "127.0.0.2", 80, "Admin", "1234");
		Bookmarks.add("Cloud site", BookmarkData.DEVICE_AVX_CLOUD, "user@example.com", 0, "user", "pw");
		File thumbnail = org.robolectric.RuntimeEnvironment.getApplication().getFileStreamPath("site_" + withThumbnail + ".png");
		// A real 7x5 PNG. The width 7 checked below can only come from this file, not from a
		// built-in icon.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", thumbnail);

		BookListActivity list = openList();

		// Rows keep insertion order: the first bookmark is row 0 and the cloud bookmark is row 2.
		assertEquals("Front door", ((TextView) row(list, 0).findViewById(R.id.site_name)).getText().toString());
		Drawable saved = ((ImageView) row(list, 0).findViewById(R.id.default_img)).getDrawable();
		assertEquals(7, ((BitmapDrawable) saved).getBitmap().getWidth());
		// Without a thumbnail file, an IP camera row falls back to default_image, while the cloud
		// row uses cloud_icon instead.
		assertEquals(R.drawable.default_image, shadowOf(((ImageView) row(list, 1).findViewById(R.id.default_img)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.cloud_icon, shadowOf(((ImageView) row(list, 2).findViewById(R.id.default_img)).getDrawable()).getCreatedFromResId());
		assertEquals("Cloud site", ((TextView) row(list, 2).findViewById(R.id.site_name)).getText().toString());
	}

	@Test
	public void turningThePhoneKeepsTheStartScreenAndTheListOpen()
	{
		// Copies the current configuration so that only the orientation differs.
		Configuration landscape = new Configuration(org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ActivityController<SelectionPage> start = Robolectric.buildActivity(SelectionPage.class).setup();
		SelectionPage page = start.get();
		// configurationChange returns the same instance only when the manifest lets the activity
		// handle the change itself; otherwise Robolectric recreates it and assertSame fails.
		assertSame(page, start.configurationChange(landscape).get());
		BookListActivity list = openList();
		assertSame(list, controller.configurationChange(landscape).get());
		assertFalse(list.isFinishing());
	}

	@Test
	public void tappingARowOffersConnectEditDelete()
	{
		Bookmarks.add("Front door", BookmarkData.DEVICE_TYPE_IPCAM, "127.0.0.1", 80, "Admin", "1234");
		BookListActivity list = openList();
		AlertDialog options = tapRow(list, 0);
		assertEquals("Front door", shadowOf(options).getTitle().toString());
		CharSequence[] items = shadowOf(options).getItems();
		// The order matters because choose() picks items by index.
		assertEquals(list.getString(R.string.list_connect), items[0].toString());
		assertEquals(list.getString(R.string.list_edit), items[1].toString());
		assertEquals(list.getString(R.string.list_delete), items[2].toString());
	}

	@Test
	public void aboutShowsNameAndVersionAndHelpOpensHelp() throws Exception
	{
		BookListActivity list = openList();
		list.findViewById(R.id.bookmarklist_aboutbtn).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The title is the app name plus a colon, and the message includes the versionName the
		// package manager reports.
		assertEquals(list.getString(R.string.app_name) + ":", shadowOf(about).getTitle().toString());
		String version = list.getPackageManager().getPackageInfo(list.getPackageName(), 0).versionName;
		assertTrue(shadowOf(about).getMessage().toString().contains(version));

		list.findViewById(R.id.bookmarklist_helpbtn).performClick();
		// getNextStartedActivity takes the intent the help button started.
		assertEquals(HelpActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alwaysFinishActivitiesSettingBlocksAddEditAndConnect()
	{
		Bookmarks.add("Front door", BookmarkData.DEVICE_TYPE_IPCAM, "127.0.0.1", 80, "Admin", "1234");
		BookListActivity list = openList();
		// Set after the list has opened, so only the actions that follow meet the setting.
		Settings.System.putInt(list.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 1);
		String warning = list.getString(R.string.Text_System_Wrong_Settings);

		list.findViewById(R.id.bookmarklist_addbtn).performClick();
		assertEquals(warning, latestAlertMessage());
		// Edit (item 1) and then Connect (item 0) must each show the same warning instead of
		// opening an activity.
		choose(tapRow(list, 0), 1);
		assertEquals(warning, latestAlertMessage());
		choose(tapRow(list, 0), 0);
		assertEquals(warning, latestAlertMessage());
		// Null means that none of the three actions started an activity.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void addSavesANewIpCameraBookmark()
	{
		BookListActivity list = openList();
		list.findViewById(R.id.bookmarklist_addbtn).performClick();
		// Keeps the intent together with its request code for returnResult.
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		// Paused as the system would pause the list when the editor covers it.
		controller.pause();
		// Built from the list's own intent, so the editor sees whatever extras the list put in for
		// a new bookmark.
		BookmarkEditActivity editor = Robolectric.buildActivity(BookmarkEditActivity.class, request.intent).setup().get();

		Spinner type = (Spinner) editor.findViewById(R.id.device_type);
		// The spinner position equals the device-type constant: a new bookmark starts as an IP
		// camera, with the type choice hidden.
		assertEquals(BookmarkData.DEVICE_TYPE_IPCAM, type.getSelectedItemPosition());
		assertEquals(View.GONE, type.getVisibility());

		setText(editor, R.id.bookmark_name, "Office");
		editor.findViewById(R.id.bm_editor_save).performClick();
		// With only the name filled in, saving shows the empty-field alert and nothing is stored.
		assertEquals(editor.getString(R.string.Text_Empty_Field), latestAlertMessage());
		assertEquals(0, Bookmarks.count());

		setText(editor, R.id.bookmark_address, "127.0.0.1");
		setText(editor, R.id.bookmark_port, "8080");
		setText(editor, R.id.bookmark_user, "Admin");
		setText(editor, R.id.bookmark_pwd, "1234");
		editor.findViewById(R.id.bm_editor_save).performClick();
		// With every field filled in, the editor finishes itself and reports RESULT_ADD.
		assertTrue(editor.isFinishing());
		assertEquals(BookmarkEditActivity.RESULT_ADD, shadowOf(editor).getResultCode());

		returnResult(request, editor);
		assertEquals(list.getString(R.string.Text_Create_Bookmark_Success), ShadowToast.getTextOfLatestToast());
		assertEquals("Office", ((TextView) row(list, 0).findViewById(R.id.site_name)).getText().toString());
		// The test expects the first saved bookmark to get id 1, and the port text 8080 to be
		// stored as a number.
		BookmarkData saved = Bookmarks.get(1);
		assertEquals(BookmarkData.DEVICE_TYPE_IPCAM, saved.getDeviceType());
		assertEquals(8080, saved.getPort());
	}

	@Test
	public void editUpdatesTheBookmark()
	{
		long rid = Bookmarks.add("Front door", BookmarkData.DEVICE_TYPE_IPCAM, "127.0.0.1", 80, "Admin", "1234");
		BookListActivity list = openList();
		// Edit opens the editor with the stored fields filled in, checked here through the
		// address.
		choose(tapRow(list, 0), 1);
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		controller.pause();
		BookmarkEditActivity editor = Robolectric.buildActivity(BookmarkEditActivity.class, request.intent).setup().get();

		assertEquals("127.0.0.1", ((EditText) editor.findViewById(R.id.bookmark_address)).getText().toString());
		setText(editor, R.id.bookmark_name, "Back door");
		editor.findViewById(R.id.bm_editor_save).performClick();
		// Only the name changed, so the update must keep the same rid with the new name.
		assertEquals(BookmarkEditActivity.RESULT_UPDATE, shadowOf(editor).getResultCode());

		returnResult(request, editor);
		assertEquals(list.getString(R.string.Text_Update_Bookmark_Success), ShadowToast.getTextOfLatestToast());
		assertEquals("Back door", Bookmarks.get(rid).getName());
		assertEquals("Back door", ((TextView) row(list, 0).findViewById(R.id.site_name)).getText().toString());
	}

	@Test
	public void deleteAsksThenRemovesTheRowAndItsThumbnail() throws Exception
	{
		long rid = Bookmarks.add("Front door", BookmarkData.DEVICE_TYPE_IPCAM, "127.0.0.1", 80, "Admin", "1234");
		BookListActivity list = openList();
		// Same site_<id>.png naming that the list reads thumbnails from.
		File thumbnail = list.getFileStreamPath("site_" + rid + ".png");
		// An empty file is enough, because only its removal is checked.
		assertTrue(thumbnail.createNewFile());

		choose(tapRow(list, 0), 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.Text_Delete_Site), shadowOf(confirm).getMessage().toString());
		// The positive button confirms the deletion.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper, so the deletion and the list refresh finish before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(Bookmarks.get(rid));
		assertFalse(thumbnail.exists());
		assertEquals(0, ((ListView) list.findViewById(R.id.bookmark_list)).getAdapter().getCount());
	}
}
