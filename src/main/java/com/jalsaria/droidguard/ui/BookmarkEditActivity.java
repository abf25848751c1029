/*
 * Lets the user create or edit a stored device bookmark. onCreate fills the device-type and
 * dual-stream spinners and the text fields in one of three ways: blank, preset from an "ip" extra,
 * or loaded through the BookmarkHelper by an "rID" extra. Saving turns the fields into a
 * BookmarkData, then inserts or updates it through the helper; on success it returns RESULT_ADD or
 * RESULT_UPDATE and finishes. After any save attempt whose fields are complete, a registration GET
 * carrying the notification choice and the app's push registration ID is sent to the device. The
 * helper is closed and nulled in onStop and recreated in onStart.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.google.android.gcm.GCMRegistrar;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class BookmarkEditActivity extends Activity implements IHttpRequestCallback {
	/**
	 * Result codes handed to the caller through setResult after a successful save; the back key
	 * returns RESULT_CANCELED instead.
	 */
	public final static int RESULT_ADD = 1;
	public final static int RESULT_UPDATE = 2;

	/**
	 * Request code for the QR-code scan activity; onActivityResult only reacts to this code.
	 */
	private final static int ADD_SITE_QRCODE = 1;
	
	/**
	 * Open while the activity is started; it is null between onStop and the next onStart.
	 */
	private BookmarkHelper bh = null;

	/**
	 * A non-null value makes onClickSave update this bookmark's row instead of inserting a new
	 * one.
	 */
	private BookmarkData currentEditData; // bookmark being edited, null when adding a new one

	/**
	 * The selected position is used directly as the device type constant, both when selecting
	 * (setSelection(DEVICE_TYPE_DVR)) and when saving (setDeviceType(getSelectedItemPosition())).
	 */
	private Spinner deviceTypeChoosen;
	private TextView deviceTypeText;
	
	/**
	 * Like the device type, the selected position is stored as the dual-stream value.
	 */
	private Spinner dualStreamChoosen;
	
	private EditText editorName;
	private EditText editorAddress;
	private EditText editorPort;
	private EditText editorUsername;
	private EditText editorPassword;
	private CheckBox checkNotification;
	private Button qrcodeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.bookmark_editor);

		// Created before initContent, which reads the bookmark by rID when editing.
		bh = new BookmarkHelper(this);

		// The spinners must exist before initContent, because editing an existing bookmark sets
		// their selections; checkNotification, which the device-type listener uses, is only
		// assigned inside initContent.
		initDeviceTypeChoosen();
		initDualStreamChoosen();
		initContent();
		MyApp appSetting = (MyApp) getApplication();
		// Hides the notification checkbox and the QR button when the application reports no
		// support for them.
		if ( appSetting.isSupportGCM() == false ) {
			checkNotification.setVisibility(View.GONE);
		}
		if ( appSetting.isSupportQRcode() == false ) {
			qrcodeBtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
       	DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", 8);
		
		// onCreate already creates the helper, so this only recreates it after onStop has closed
		// and nulled it.
		if ( bh == null )
			bh = new BookmarkHelper(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
       	DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()" , 8);
	}

	@Override
	protected void onResume() {
		super.onResume();
       	DebugMessage.getInstance().debug(getClass().getName() + " : onResume()" , 8);
       	MyApp appSetting = GlobalSetting.getInstance().getAppSetting();
       	// Closes the editor each time it resumes while the application is flagged as connecting
       	// through a notification.
       	if ( appSetting.isConnectWithNotification() == true ) {
       		finish();
       	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
       	DebugMessage.getInstance().debug(getClass().getName() + " : onPause()" , 8);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
       	DebugMessage.getInstance().debug(getClass().getName() + " : onStop()" , 8);
		// Released here and rebuilt in onStart, so the helper is not held while the activity is
		// invisible.
		bh.close();
		bh = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()" , 8);
	}	
	
	private void initDeviceTypeChoosen() {
		MyApp appSetting = (MyApp) getApplication();
		deviceTypeChoosen = (Spinner)findViewById(R.id.device_type);
		
		// When getOEMType returns 4 or 3, the device-type label and spinner are hidden and no
		// adapter or listener is installed.
		if ( appSetting.getOEMType() == 4 ) {
			deviceTypeText = (TextView)findViewById(R.id.device_type_text);
        	deviceTypeText.setVisibility(View.GONE);
			deviceTypeChoosen.setVisibility(View.GONE);
		}
		else if ( appSetting.getOEMType() == 3 ) {
			deviceTypeText = (TextView)findViewById(R.id.device_type_text);
        	deviceTypeText.setVisibility(View.GONE);
			deviceTypeChoosen.setVisibility(View.GONE);
		}
		else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, BookmarkData.DeviceTypeNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			deviceTypeChoosen.setAdapter(adapter);
			
			// Defaults to DVR; in IP-camera-only mode, IPCAM is preselected and the row is hidden,
			// so every new bookmark is saved as IPCAM.
			if ( appSetting.isOnlyIPCam() == false ) {
				deviceTypeChoosen.setSelection(BookmarkData.DEVICE_TYPE_DVR);
			}
			else {
				deviceTypeText = (TextView)findViewById(R.id.device_type_text);
	        	deviceTypeText.setVisibility(View.GONE);
				deviceTypeChoosen.setSelection(BookmarkData.DEVICE_TYPE_IPCAM);
				deviceTypeChoosen.setVisibility(View.GONE);
			}
			
			deviceTypeChoosen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Choosing IPCAM unchecks the notification box and makes it unclickable and
					// grey; any other type makes it clickable again.
					if ( deviceTypeChoosen.getSelectedItemPosition() == BookmarkData.DEVICE_TYPE_IPCAM ) {
						if ( checkNotification.isChecked() == true )
							checkNotification.setChecked(false);
						
						checkNotification.setClickable(false);
						checkNotification.setTextColor(Color.GRAY);
					}
					else {
						checkNotification.setClickable(true);
						checkNotification.setTextColor(Color.WHITE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}});
		}
	}
	
	private void initDualStreamChoosen() {
		dualStreamChoosen = (Spinner)findViewById(R.id.dual_stream);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, BookmarkData.DualStreamOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dualStreamChoosen.setAdapter(adapter);
		// New bookmarks start with dual stream off; initContent may override this for an existing
		// DVR bookmark.
		dualStreamChoosen.setSelection(BookmarkData.DUEL_STREAM_OFF);
	}	

	private void initContent() {
		editorName = (EditText) findViewById(R.id.bookmark_name);
		editorAddress = (EditText) findViewById(R.id.bookmark_address);
		editorPort = (EditText) findViewById(R.id.bookmark_port);
		editorUsername = (EditText) findViewById(R.id.bookmark_user);
		editorPassword = (EditText) findViewById(R.id.bookmark_pwd);
		checkNotification = (CheckBox)findViewById(R.id.bookmark_notification);
		qrcodeBtn = (Button)findViewById(R.id.bm_editor_qrcode);

		Intent intent = this.getIntent();
		Bundle bookmarkBundle = intent.getExtras();

		// Without extras the form stays blank for a new bookmark. With "ip" it is a new bookmark
		// whose address and port are locked. Otherwise it edits the stored bookmark named by
		// "rID".
		if (bookmarkBundle != null) {
			
			String sIP = bookmarkBundle.getString("ip");
			if (sIP != null) { // Add a bookmark with a preset address and port
				editorName.setText(bookmarkBundle.getString("name"));
				editorAddress.setText(sIP);
				editorPort.setText(bookmarkBundle.getString("port"));
				editorAddress.setEnabled(false);
				editorPort.setEnabled(false);
			} 
			else { // For edit an exist bookmark
				// Bundle.getLong yields 0 when "rID" is absent.
				Long rID = bookmarkBundle.getLong("rID");
				currentEditData = bh.getBookmark(rID);

				editorName.setText(currentEditData.getName());
				editorAddress.setText(currentEditData.getAddress());
				editorPort.setText(String.valueOf(currentEditData.getPort()));
				editorUsername.setText(currentEditData.getUsername());
				editorPassword.setText(currentEditData.getPassword());
				deviceTypeChoosen.setSelection(currentEditData.getDeviceType());
				
				// For non-DVR types the dual-stream spinner is disabled and keeps its default
				// selection.
				if ( currentEditData.getDeviceType() != BookmarkData.DEVICE_TYPE_DVR ) {
					dualStreamChoosen.setEnabled(false);
				}
				else {
					dualStreamChoosen.setSelection(currentEditData.getDualStream());
				}
				
				if ( currentEditData.getNotification() == BookmarkData.NOTIFICATION_ON )
					checkNotification.setChecked(true);
				else
					checkNotification.setChecked(false);
			}
		}
	}

	// ============ Button Listener ============
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;

		// Back is consumed (returns true) and routed through onClickBack, so the caller always
		// sees RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("KEYCODE_BACK");
			onClickBack(null);
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	public void onClickBack(View view) {
		// finish
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onClickSave(View view) {
		// A null result means a required field was empty and a dialog has already been shown, so
		// nothing is saved or sent.
		BookmarkData newData = coverFieldToBookmarkData();

		if (newData != null) {
			if (currentEditData != null) {
				updateExistedData(newData);
				// Registration is sent whatever the save result was, even when dealWithSaveResult
				// reports a failure.
				updateNotificationStat(newData);
			} else {
				insertNewData(newData, true);
				updateNotificationStat(newData);
			}
		}
	}
	
	public void onClickQRcodeBtn(View view) {
		Intent intent = new Intent();
		intent.setClass(this, QRcodeScanActivity.class);
		startActivityForResult(intent, ADD_SITE_QRCODE);
	}

	private void insertNewData(BookmarkData newData, boolean isNew) {
		// The helper's return code (SAVE_SUCCESS or SAVE_FAILED) decides between finishing and
		// showing an error dialog.
		int ret = bh.insert(newData);
		dealWithSaveResult(ret, isNew);
	}

	private void updateExistedData(BookmarkData updateData) {
		// The row id comes from the loaded bookmark, not from updateData, whose id is the
		// placeholder 0L.
		Long rid = currentEditData.getRID();
		int ret = bh.update(rid, updateData);
		dealWithSaveResult(ret, false);
	}
	
	private void updateNotificationStat(BookmarkData data) {
		MyApp appSetting = (MyApp)getApplication();
		
		// Fetches the registration ID once and caches it in the application, before the support
		// check.
		if ( appSetting.getRegId() == null ) {
			appSetting.setRegId(GCMRegistrar.getRegistrationId(BookmarkEditActivity.this));
		}
		if ( appSetting.isSupportGCM() == false ) return;
		
		int deviceType = data.getDeviceType();
		// Only DVR, VSS and IPCAM send a request; any other type returns without one.
		switch(deviceType) {
		default:
			return;
		
		case BookmarkData.DEVICE_TYPE_DVR:
		case BookmarkData.DEVICE_TYPE_VSS:
			StringBuffer sRegBuffer = new StringBuffer("http://" + data.getAddress() + "/regPNS.set?");
			if ( data.getNotification() == BookmarkData.NOTIFICATION_ON ) {
				sRegBuffer.append("ON");
			}
			else if ( data.getNotification() == BookmarkData.NOTIFICATION_OFF ) {
				sRegBuffer.append("OFF");
			}
			sRegBuffer.append("&type=droidguard&IP=" + data.getAddress());
			sRegBuffer.append("&ID=" + appSetting.getRegId());

			// Send request to server
			AsynHttpRequest request = new AsynHttpRequest(BookmarkEditActivity.this);
			// The target host uses the bookmark's port; the response reaches this activity's
			// callbacks, which are empty, so it is ignored.
			HttpHost host = new HttpHost(data.getAddress(), data.getPort());
			HttpGet regCmd = new HttpGet(sRegBuffer.toString());
			request.initWithArgs(host, null, regCmd, null);
			request.start();
			DebugMessage.getInstance().debug("Send cmd to server for register.", 256);
			break;
			
		case BookmarkData.DEVICE_TYPE_IPCAM:
			sRegBuffer = new StringBuffer("http://" + data.getAddress() + "/regPNS.set?");
			if ( data.getNotification() == BookmarkData.NOTIFICATION_ON ) {
				sRegBuffer.append("ON");
			}
			else if ( data.getNotification() == BookmarkData.NOTIFICATION_OFF ) {
				sRegBuffer.append("OFF");
			}
			sRegBuffer.append("&type=droidguard&IP=" + data.getAddress());
			sRegBuffer.append("&ID=" + appSetting.getRegId());

			// Send request to server
			request = new AsynHttpRequest(BookmarkEditActivity.this);
			host = new HttpHost(data.getAddress(), data.getPort());
			regCmd = new HttpGet(sRegBuffer.toString());
			request.initWithArgs(host, null, regCmd, null);
			request.start();
			DebugMessage.getInstance().debug("Send cmd to server for register.", 256);
			break;
		}
	}

	private BookmarkData coverFieldToBookmarkData() {
		BookmarkData newData = null;

		// check fields
		if (editorName.getText().toString().length() == 0
				|| editorAddress.getText().toString().length() == 0
				|| editorPort.getText().toString().length() == 0
				|| editorUsername.getText().toString().length() == 0
				|| editorPassword.getText().toString().length() == 0) {

			alertDialog(getResources().getString(R.string.Text_Empty_Field));
		} else {
			String name = editorName.getText().toString();

			newData = new BookmarkData(0L);
			newData.setName(name.trim());
			newData.setDeviceType(deviceTypeChoosen.getSelectedItemPosition());
			newData.setAddress(editorAddress.getText().toString().trim());
			// Falls back to 80 when the port text is not an integer, e.g. "80a" or a value out of
			// int range.
			Integer port = 80;
			try {
				port = Integer.valueOf(editorPort.getText().toString().trim());
			} catch (Exception ex) {
			}
			newData.setPort(port);
			newData.setUsername(editorUsername.getText().toString().trim());
			newData.setPassword(editorPassword.getText().toString().trim());
			newData.setDualStream(dualStreamChoosen.getSelectedItemPosition());
			if ( checkNotification.isChecked() == true )
				newData.setNotification(BookmarkData.NOTIFICATION_ON);
			else
				newData.setNotification(BookmarkData.NOTIFICATION_OFF);
		}

		return newData;
	}

	private void alertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getText(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	private void dealWithSaveResult(int ret, boolean isNew) {
		// Failure keeps the editor open with a create- or update-specific message. Success sets
		// the result and finishes. Any other code does nothing.
		switch (ret) {
		case BookmarkHelper.SAVE_FAILED: {
			String showMsg;

			if (isNew) {
				showMsg = getResources().getText(
						R.string.Text_Create_Bookmark_Failed).toString();
			} else {
				showMsg = getResources().getText(
						R.string.Text_Update_Bookmark_Failed).toString();
			}
			alertDialog(showMsg);
		}
			break;
		case BookmarkHelper.SAVE_SUCCESS:
			if (isNew) {
				setResult(RESULT_ADD);
			} else {
				setResult(RESULT_UPDATE);
			}
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful scan changes the form; a cancelled scan leaves every field as it was.
		if (requestCode == ADD_SITE_QRCODE) {
			if (resultCode == Activity.RESULT_OK) {
				String qrAddress = data.getStringExtra("qrAddress");
				String qrPort = data.getStringExtra("qrPort");
				String qrUsername = data.getStringExtra("qrUsername");
				String qrPassword = data.getStringExtra("qrPassword");
				
				startEditFromQRcode(qrAddress, qrPort, qrUsername, qrPassword);
			}
		}
	}

	private void startEditFromQRcode(String qrAddress, String qrPort, String username, String password) {
		// The name and spinners are not touched, and fields locked by an "ip" preset keep their
		// disabled state while their text is replaced.
		editorAddress.setText(qrAddress);
		editorPort.setText(qrPort);
		editorUsername.setText(username);
		editorPassword.setText(password);
	}

	/**
	 * These callbacks are left empty, so the outcome of the registration request has no effect
	 * here.
	 */
	@Override
	public void onSuccess(int type, String result) {
	}

	@Override
	public void onFailed(int type, int resultCode) {
	}

	@Override
	public void onGetCookieStore(CookieStore cookie) {
	}

	@Override
	public void needToGetCompany() {
	}

}
