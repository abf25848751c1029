package com.valleno.equip;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsaria.droidguard.ui.SelectionPage;
import com.jalsaria.standin.StandInCamera;
import com.jalsaria.standin.StandInCloud;
import com.jalsaria.standin.StandInDVR;
import com.jalsaria.standin.StandInOnvif;
import com.jalsaria.standin.StandInRtsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: the stand-in devices come up on 127.0.0.1 (the device search and the
 * cloud are pointed at them), Robolectric launches the manifest's launcher activity, SelectionPage,
 * with AppSupport as the application, and prints what the screen shows. Run it with
 * `mvn -q test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		StandInRtsp rtsp = new StandInRtsp("Admin", "1234", 320, 240).start();
		StandInCamera camera = new StandInCamera().start();
		new StandInOnvif(camera, "Honeywell", rtsp.getUri());
		StandInDVR dvr = new StandInDVR("admin", "1234", "Gate", "Yard", "Hall", "Garage").start();
		StandInCloud cloud = new StandInCloud().account("user@example.com", "pw")
				.device("user@example.com", "1", "Shop", dvr, StandInCloud.Connect.direct).start();
		System.setProperty("devicesearch.address", "127.0.0.1");
		System.setProperty("devicesearch.port", String.valueOf(camera.getSearchPort()));
		System.setProperty("cloud.url", cloud.url());
		System.out.println("Stand-in camera: 127.0.0.1:" + camera.getHttpPort() + " (Admin/1234), RTSP " + rtsp.getUri());
		System.out.println("Stand-in DVR: 127.0.0.1:" + dvr.port() + " (admin/1234)");
		System.out.println("Stand-in cloud: " + cloud.url() + " (user@example.com/pw)");

		SelectionPage page = Robolectric.buildActivity(SelectionPage.class).setup().get();
		System.out.println("Application: " + page.getApplication().getClass().getName());
		System.out.println("Screen: " + page.getClass().getName());
		print(page.findViewById(android.R.id.content), "");
		cloud.stop();
		dvr.stop();
		camera.stop();
		rtsp.stop();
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
