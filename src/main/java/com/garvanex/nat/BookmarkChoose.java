/*
 * Offers a choice between adding a bookmark by hand and adding a cloud site, starting the matching
 * editor for a result. A non-cancelled result from either editor is passed straight back to this
 * screen's caller, and the chooser then closes. A cancelled editor leaves the chooser open so the
 * user can pick again, while the back button reports RESULT_CANCELED. The cloud button and its
 * caption depend on the application's OEM type.
 */
package com.garvanex.nat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalsaria.constants.MyApp;
import com.jalsaria.droidguard.ui.BookmarkEditActivity;
import com.jalsaria.droidguard.ui.R;
import com.jalsaria.system.DebugMessage;

public class BookmarkChoose extends Activity {
	/**
	 * One request code serves both editors, and onActivityResult never checks it, so both are
	 * handled alike.
	 */
	private static final int RQC_EDIT = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.avx_bookmark_choose);
		
		initUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onStart()", 8);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onRestart()", 8);
	}

	@Override
	protected void onResume() {
		super.onResume();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onResume()", 8);
	}

	@Override
	protected void onPause() {
		super.onPause();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()", 8);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStop()", 8);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()", 8);
	}

	public void onClickAddManually(View view) {
		Intent i = new Intent(this, BookmarkEditActivity.class);
		startActivityForResult(i, RQC_EDIT);
	}
	
	public void onClickAddCloud(View view) {
		Intent i = new Intent(this, CloudSiteEditor.class);
		startActivityForResult(i, RQC_EDIT);
	}
	
	public void onClickBack(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CloudSiteEditor finishes with RESULT_ADD (1) or RESULT_UPDATE (2), and neither equals
		// RESULT_CANCELED (0), so either is forwarded unchanged. For example, saving a new cloud
		// site returns 1 here, and the chooser then returns 1 as well.
		if (resultCode != RESULT_CANCELED)
		{
			setResult(resultCode);
			finish();
		}
	}
	
	private void initUI()
	{
		// Setting Information
		MyApp appSetting = (MyApp)getApplication();
		
		// UI
		Button addCloudBtn  = (Button)findViewById(R.id.btn_cloud);
		TextView cloudText  = (TextView)findViewById(R.id.text_cloud );
		// Only OEM types 4 and 3 swap in other strings; any other value keeps the text the layout
		// defines.
		if ( appSetting.getOEMType() == 4 )
		{
			addCloudBtn.setText( getResources().getString(R.string.Btn_Add_Cloud_AVERTX ) );
			cloudText.setText( getResources().getString(R.string.Text_Cloud_AVERTX ) );
		}
		else if ( appSetting.getOEMType() == 3)
		{
			addCloudBtn.setText( getResources().getString(R.string.Btn_Add_Cloud_PCO ) );
			cloudText.setText( getResources().getString(R.string.Text_Cloud_PCO ) );
		}
	}
}
