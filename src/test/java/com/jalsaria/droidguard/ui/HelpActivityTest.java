/*
 * Checks which image set the help gallery shows for each resource qualifier: the default gives
 * help_1 to help_5, and Japanese gives four images starting with help_1_ja. shownImages asks the
 * gallery's adapter for every view and reads the resource id each drawable was created from. The
 * first test also checks that the back button finishes the screen.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Help screen: this build (OEM 8, not the pay version) picks its images by language. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
	private static int[] shownImages(HelpActivity help)
	{
		Gallery gallery = (Gallery) help.findViewById(R.id.gallery);
		int[] ids = new int[gallery.getAdapter().getCount()];
		for (int i = 0; i < ids.length; i++)
		{
			// A null convertView makes the adapter build each view, so every position is read.
			ImageView image = (ImageView) gallery.getAdapter().getView(i, null, gallery);
			ids[i] = shadowOf(image.getDrawable()).getCreatedFromResId();
		}
		return ids;
	}

	@Test
	public void galleryShowsTheDefaultImageSet()
	{
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals(5, shownImages(help).length);
		assertEquals(R.drawable.help_1, shownImages(help)[0]);
		assertEquals(R.drawable.help_5, shownImages(help)[4]);

		help.findViewById(R.id.help_backBtn).performClick();
		assertTrue(help.isFinishing());
	}

	/**
	 * The ja qualifier runs this test with Japanese resources.
	 */
	@Test
	@Config(qualifiers = "ja")
	public void japaneseGetsItsOwnFourImages()
	{
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		int[] ids = shownImages(help);
		assertEquals(4, ids.length);
		assertEquals(R.drawable.help_1_ja, ids[0]);
	}
}
