/*
 * Two-view editor over the DVRConfig that the live screen left in the application object: a list
 * of menu names, and for a chosen menu a scroll of title/value rows with Back and Submit. Submit
 * sends the edited values through the live screen's command sender, and this activity hears back
 * through IMenuConfigListener; only on success does it copy them into the local config. The menu
 * number and the row order tie the sent values to item numbers, so currentMenu and submitted must
 * stay unchanged until the reply.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.utils.interfaces.IMenuConfigListener;

import java.util.ArrayList;

/**
 * Shows and edits a DVR's configuration menus. DVRLiveActivity leaves the menus and itself in MyApp
 * and stops its streams; the menu list shows first, a tapped menu shows its items, Submit stores
 * their values on the DVR, and leaving hands back to the live view (onCloseConfig).
 */
public class DVRMenuConfigActivity extends Activity implements IMenuConfigListener
{
	private DVRConfig config;
	private DVRLiveActivity liveActivity;
	private ListView menuList;
	private View itemScroll, backBtn, submitBtn;
	private LinearLayout itemLayout;
	private int currentMenu;
	private ArrayList<String> submitted;
	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_list);
		// Config and live screen come only from MyApp, so the live screen must store both before
		// this activity starts.
		MyApp app = (MyApp) getApplication();
		config = app.getDVRConfig();
		liveActivity = app.getDVRLiveActivity();
		menuList = (ListView) findViewById(R.id.menulist);
		itemScroll = findViewById(R.id.config_setup_scroll);
		itemLayout = (LinearLayout) findViewById(R.id.config_setup);
		backBtn = findViewById(R.id.menuconfig_back);
		submitBtn = findViewById(R.id.menuconfig_submit);
		menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, config.getMenuNames()));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showItems(position);
			}
		});
		View.OnClickListener onClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The close button is the only other view given this listener, so the last branch
				// finishes.
				if (v == backBtn)
					showMenus();
				else if (v == submitBtn)
					submit();
				else
					finish();
			}
		};
		backBtn.setOnClickListener(onClick);
		submitBtn.setOnClickListener(onClick);
		findViewById(R.id.menuconfig_close).setOnClickListener(onClick);
		showMenus();
	}

	private void showMenus()
	{
		itemScroll.setVisibility(View.GONE);
		backBtn.setVisibility(View.GONE);
		submitBtn.setVisibility(View.GONE);
		menuList.setVisibility(View.VISIBLE);
	}

	private void showItems(int menu)
	{
		currentMenu = menu;
		// Rows are rebuilt on each open, so they show the config's current values, including those
		// accepted by an earlier submit; row i shows item i.
		itemLayout.removeAllViews();
		for (int i = 0; i < config.getItemCount(menu); i++)
		{
			View row = getLayoutInflater().inflate(R.layout.config_item, itemLayout, false);
			((TextView) row.findViewById(R.id.config_title)).setText(config.getItemTitle(menu, i));
			((EditText) row.findViewById(R.id.config_value)).setText(config.getItemValue(menu, i));
			itemLayout.addView(row);
		}
		menuList.setVisibility(View.GONE);
		itemScroll.setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.VISIBLE);
		submitBtn.setVisibility(View.VISIBLE);
	}

	private void submit()
	{
		submitted = new ArrayList<String>();
		// Row order equals item order from showItems, so submitted.get(i) is item i's new value.
		for (int i = 0; i < itemLayout.getChildCount(); i++)
			submitted.add(((EditText) itemLayout.getChildAt(i).findViewById(R.id.config_value)).getText().toString());
		// The dialog is indeterminate and cannot be cancelled, so the user waits for one of the
		// two callbacks, each of which dismisses it.
		loadingDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, false);
		liveActivity.getCmder().setMenuConfig(currentMenu, submitted, this);
	}

	@Override
	public void onSetMenuConfigSuccess()
	{
		// The reply may arrive off the UI thread, hence runOnUiThread; the local config changes
		// only here, so a rejected submit leaves the old values for the next open.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i = 0; i < submitted.size(); i++)
					config.setItemValue(currentMenu, i, submitted.get(i));
				loadingDialog.dismiss();
				showMenus();
			}
		});
	}

	@Override
	public void onSetMenuConfigFailed()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The item rows stay visible with the user's edits, so Submit can be pressed
				// again.
				loadingDialog.dismiss();
				new AlertDialog.Builder(DVRMenuConfigActivity.this).setTitle(R.string.Text_RESULT)
						.setMessage(ErrorDefine.getInstance().getErrorMsg(ErrorEnum.ERROR_NON_SUCCESS.ordinal()))
						.setPositiveButton(R.string.Btn_OK, null).show();
			}
		});
	}

	/** Every way out of this screen resumes the live view's streams. */
	@Override
	public void finish()
	{
		liveActivity.onCloseConfig();
		super.finish();
	}
}
