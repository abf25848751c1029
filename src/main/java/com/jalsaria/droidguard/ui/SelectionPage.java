/*
 * Start screen activity. On creation it keeps the screen on, loads the native "streamer" library,
 * publishes the application object through GlobalSetting, initialises ChannelView's decoder and
 * shows the installed version name. Its two button handlers open the bookmark list or the device
 * search list. onDestroy releases the decoder and then ends the whole process, so decoder start-up
 * and shutdown are tied to this screen's lifetime.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.view.ChannelView;

public class SelectionPage extends Activity
{

	private MyApp appSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Loaded before ChannelView.InitDecoder is called below, so the decoder is set up only
		// after the library is in the process.
		System.loadLibrary("streamer");

		appSetting = (MyApp) getApplication();
		// Stores the application object in the GlobalSetting singleton so other code can reach it
		// there.
		GlobalSetting.getInstance().setAppSetting(appSetting);

		ChannelView.InitDecoder("");
		setContentView(R.layout.selection_page);

		TextView appVerText = (TextView) findViewById(R.id.text_appver);
		PackageInfo pInfo;
		try
		{
			// Flags 0 asks only for basic package data, and only versionName is read. If the
			// lookup fails, the version label keeps its layout text.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String sVersion = pInfo.versionName;
			appVerText.setText(sVersion);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", 8);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()", 8);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", 8);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", 8);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", 8);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", 8);
		ChannelView.UninitDecoder();

		// Ends the process right after the decoder is released, so nothing of the app keeps
		// running once this screen is destroyed.
		System.exit(0);
	}

	public void onClickBookmarkBtn(View view)
	{
		final Intent i = new Intent(SelectionPage.this, BookListActivity.class);
		startActivity(i);
	}

	public void onClickDeviceSearchBtn(View view)
	{
		final Intent i = new Intent(SelectionPage.this, DeviceSearchListActivity.class);

		startActivity(i);
	}
}
