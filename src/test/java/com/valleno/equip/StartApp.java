package com.valleno.equip;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsaria.droidguard.ui.SelectionPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: Robolectric launches the manifest's launcher activity, SelectionPage,
 * with AppSupport as the application, and prints what the screen shows. Run it with
 * `mvn -q test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		SelectionPage page = Robolectric.buildActivity(SelectionPage.class).setup().get();
		System.out.println("Application: " + page.getApplication().getClass().getName());
		System.out.println("Screen: " + page.getClass().getName());
		print(page.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = "";
		try
		{
			id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		}
		catch (Resources.NotFoundException e)
		{
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
