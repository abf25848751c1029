/*
 * Builds SelectionPage and checks that it shows the package's versionName and that its two
 * buttons, found by their label text, start BookListActivity and DeviceSearchListActivity.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jalsaria.testutil.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectionPageTest
{
	@Test
	public void startScreenShowsVersionAndLeadsToListAndSearch() throws Exception
	{
		SelectionPage page = Robolectric.buildActivity(SelectionPage.class).setup().get();

		String version = page.getPackageManager().getPackageInfo(page.getPackageName(), 0).versionName;
		// An empty version would let the next check pass against an empty text view.
		assertFalse(version.isEmpty());
		assertEquals(version, ((TextView) page.findViewById(R.id.text_appver)).getText().toString());

		Views.withText(page.getWindow().getDecorView(), page.getString(R.string.Btn_Bookmark)).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so the later call sees
		// only the start from the search button.
		Intent list = shadowOf(page).getNextStartedActivity();
		assertEquals(BookListActivity.class.getName(), list.getComponent().getClassName());

		Views.withText(page.getWindow().getDecorView(), page.getString(R.string.Btn_DeviceSearch)).performClick();
		Intent search = shadowOf(page).getNextStartedActivity();
		assertEquals(DeviceSearchListActivity.class.getName(), search.getComponent().getClassName());
	}
}
