package com.jalsaria.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;

import com.jalsaria.droidguard.ui.BookListActivity;
import com.jalsaria.droidguard.ui.R;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.BookmarkHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Stores bookmark rows the way the app does, through BookmarkHelper, and connects one from the list.
 */
public final class Bookmarks
{
	private Bookmarks()
	{
	}

	/** Stores a row and returns its row id. */
	public static long add(String name, int deviceType, String address, int port, String user, String password)
	{
		BookmarkHelper bh = new BookmarkHelper(RuntimeEnvironment.getApplication());
		bh.insert(new BookmarkData(0, name, deviceType, address, port, user, password, BookmarkData.DUEL_STREAM_OFF,
				BookmarkData.NOTIFICATION_OFF));
		Cursor cursor = bh.getAll();
		cursor.moveToLast();
		long rid = cursor.getLong(BookmarkHelper.SQL_INDEX_ROW_ID);
		bh.close();
		return rid;
	}

	/** The stored row, or null. */
	public static BookmarkData get(long rid)
	{
		BookmarkHelper bh = new BookmarkHelper(RuntimeEnvironment.getApplication());
		try
		{
			return find(bh, rid);
		}
		finally
		{
			bh.close();
		}
	}

	private static BookmarkData find(BookmarkHelper bh, long rid)
	{
		Cursor cursor = bh.getAll();
		while (cursor.moveToNext())
			if (cursor.getLong(BookmarkHelper.SQL_INDEX_ROW_ID) == rid)
				return bh.getBookmarkFromCursor(cursor);
		return null;
	}

	public static int count()
	{
		BookmarkHelper bh = new BookmarkHelper(RuntimeEnvironment.getApplication());
		int n = bh.totalCount();
		bh.close();
		return n;
	}

	/**
	 * Opens the bookmark list, taps its first row and chooses Connect, as the user does; the list is
	 * left paused, and its next started activity is the player.
	 */
	public static ActivityController<BookListActivity> connectFirstRow()
	{
		ActivityController<BookListActivity> list = Robolectric.buildActivity(BookListActivity.class).setup();
		shadowOf((ListView) list.get().findViewById(R.id.bookmark_list)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return list.pause();
	}

	/** The activity that the list's Connect on the first row starts, built and set up. */
	public static <T extends Activity> ActivityController<T> openFirstRow(Class<T> activity)
	{
		return Robolectric.buildActivity(activity, shadowOf(connectFirstRow().get()).getNextStartedActivity()).setup();
	}
}
