/*
 * Edits the name, email and password of a cloud-account bookmark, either adding a new one or
 * updating the one whose rID arrives in the extras. Saving first checks that no field is empty,
 * then builds a cloud-type BookmarkData and writes it through BookmarkHelper. On success the
 * screen finishes with RESULT_ADD or RESULT_UPDATE; on failure it shows an alert. The helper is
 * opened in onCreate, closed and dropped in onPause, and reopened in onResume, so it exists
 * whenever the screen is in front.
 */
package com.garvanex.nat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.BookmarkHelper;

public class CloudSiteEditor extends Activity
{
	// ================================================ //
	// [[ STATIC VARIABLES ]]
	// ================================================ //

	public static final int RESULT_ADD 	  = 1;
	/**
	 * Both codes differ from RESULT_CANCELED, so a caller that tests only for cancellation, as
	 * BookmarkChoose does, treats either one as a completed save.
	 */
	public static final int RESULT_UPDATE = 2;



	// ================================================ //
	// [[ CLASS VARIABLES ]]
	// ================================================ //

	private BookmarkHelper bh = null;
	/**
	 * Non-null only in edit mode, and its presence decides whether a save updates or inserts.
	 */
	private BookmarkData currentEditData = null;

	private EditText editorName = null;
	private EditText editorEmail = null;
	private EditText editorPassword = null;

	private LinearLayout createAccountView = null;
	private TextView forgotPWView = null;



	// ================================================ //
	// [[ LIFE CYCLE ]]
	// ================================================ //

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.avx_cloud_site_editor);

		if (bh == null) {
			bh = new BookmarkHelper(this);
		}

		initContent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug( this.getClass().getName() + " : onStart()", 8 );
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug( this.getClass().getName() + " : onRestart()", 8 );
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug( this.getClass().getName() + " : onResume()", 8 );

		// in case...
		if (bh == null) {
			bh = new BookmarkHelper(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug( this.getClass().getName() + " : onPause()", 8 );

		// Closing the helper and setting it to null pairs with the re-creation in onResume, so a
		// paused screen holds no open helper.
		bh.close();
		bh = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug( this.getClass().getName() + " : onStop()", 8 );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug( this.getClass().getName() + " : onDestroy()", 8 );
	}



	// ================================================ //
	// [[ USER ACTION ]]
	// ================================================ //

	private void initContent() {
		editorName = (EditText)findViewById(R.id.cloud_name);
		editorEmail = (EditText)findViewById(R.id.cloud_email);
		editorPassword = (EditText)findViewById(R.id.cloud_pw);

		Intent i = getIntent();
		Bundle b = i.getExtras();
		// Any non-null extras bundle selects edit mode; when the bundle lacks rID, getLong returns
		// 0.
		if (b != null) {	//Editor Mode: user wants to edit a bookmark
			createAccountView = (LinearLayout) findViewById(R.id.create_account_view);
			forgotPWView = (TextView) findViewById(R.id.forgot_pw);
			
			// The account-creation and password-reset links are hidden while an existing account
			// is being edited.
			createAccountView.setVisibility(View.GONE);
			forgotPWView.setVisibility(View.GONE);
			
			// Load the bookmark the user chose.
			Long rID = b.getLong("rID");
			currentEditData = bh.getBookmark(rID);
			editorName.setText(currentEditData.getName());
			editorEmail.setText(currentEditData.getUsername());
			editorPassword.setText(currentEditData.getPassword());
		}
	}

	public void onClickCreateAccount(View view) {
		// Opens the registration page in whatever app handles a VIEW intent for that URL.
		Uri uri = Uri.parse(CloudConnector.sDeviceRegURL);
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		startActivity(intent);
	}

	public void onClickForgotPW(View view) {
		Uri uri = Uri.parse(CloudConnector.sDeviceForgotPwURL);
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		startActivity(intent);
	}

	public void onClickBack(View view) {
		// Cancelled
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onClickSave(View view) {
		BookmarkData newData = coverFieldToBookmarkData();
		Boolean isNew = true;
		int ret;	//DB return OK or NG

		// A null result means a field was empty; the alert has already been shown, so nothing is
		// saved.
		if (newData == null)
			return;
		if (currentEditData != null) {	//time to update
            // The update addresses the row by the loaded bookmark's RID, so the placeholder 0 in
            // newData is never used as the key.
            ret = bh.update(currentEditData.getRID(), newData);
			isNew = false;
		} else {	//time to add
			ret = bh.insert(newData);
		}

		dealWithSaveResult(ret, isNew);
	}

	/**
	 * Shows an error on failure (0), or finishes with RESULT_ADD / RESULT_UPDATE on success (1).
	 */
	private void dealWithSaveResult(int ret, boolean isNew) {
		switch(ret) {
		case BookmarkHelper.SAVE_FAILED:
			String showMsg;

			if (isNew) {	//NEW
				showMsg = getResources().getText(R.string.Text_Create_Bookmark_Failed).toString();
			} else {	//UPDATE
				showMsg = getResources().getText(R.string.Text_Update_Bookmark_Failed).toString();
			}

			alertDialog(showMsg);
			break;

		case BookmarkHelper.SAVE_SUCCESS:
			if (isNew) {	//NEW
				setResult(RESULT_ADD);
			} else {	//UPDATE
				setResult(RESULT_UPDATE);
			}
			finish();
			break;

		// Any other return code neither alerts nor finishes, leaving the screen open.
		default:
			break;
		}
	}

	private void alertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	/**
	 * Packaging Text Field Data for Saving
	 */
	private BookmarkData coverFieldToBookmarkData() {
		// All three fields must be non-empty; for example, an empty password alone triggers the
		// Text_Empty_Field alert and a null return.
		BookmarkData newData;

		//If no field is empty
		if (!(editorName.getText().toString().length() == 0 
				|| editorEmail.getText().toString().length() == 0
				|| editorPassword.getText().toString().length() == 0)) {

			newData = new BookmarkData(0L); //we don't know this is a new one or not now
			newData.setName(editorName.getText().toString());
			// Every bookmark saved here gets the cloud device type, in either add or edit mode.
			newData.setDeviceType(BookmarkData.DEVICE_AVX_CLOUD);
			// A cloud site has no address of its own; other screens read the column as a string.
			newData.setAddress("");
			newData.setUsername(editorEmail.getText().toString());
			newData.setPassword(editorPassword.getText().toString());
		} else {
			alertDialog(getResources().getString(R.string.Text_Empty_Field));

			newData = null;
		}

		return newData;
	}

}
