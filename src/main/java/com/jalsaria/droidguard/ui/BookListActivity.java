/*
 * Shows the bookmarks stored through BookmarkHelper as a list, and lets the user add one or pick a
 * row to connect to, edit or delete it from a three-item dialog. onCreate chooses the shared MyApp
 * settings, sets the cloud URL and decoder, may start a NAT thread and GCM registration, and
 * registers a receiver that records Home presses. onResume opens the helper and reloads the list,
 * and onPause closes it, so bookmark lookups here expect to run between those two calls. The
 * adapter's names and rIDs are filled side by side, so a list position selects the matching
 * database row. A pending notification in the settings triggers an automatic connection to the
 * bookmark whose address matches.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanex.nat.BookmarkChoose;
import com.garvanex.nat.CloudConnector;
import com.garvanex.nat.CloudDeviceList;
import com.garvanex.nat.CloudSiteEditor;
import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.DVRStreamer;
import com.jalsaria.view.ChannelView;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;

/* Activity listing the saved bookmarks. */
public class BookListActivity extends Activity {

	/**
	 * Indexes into options; ListClick switches on the clicked item position, so these values must
	 * match the order the labels are placed in the dialog.
	 */
	final private static  int CONNECT = 0;
	final private static  int EDIT = 1;
	final private static  int DELETE = 2;

	/* private member */
	private MyApp appSetting;
	private ListView bookmarkList;
	/**
	 * Created in onResume and closed and set back to null in onPause, so it is null whenever the
	 * activity is paused.
	 */
	private BookmarkHelper bh = null;
	/**
	 * Kept parallel to the adapter: entry n is the database row ID of list item n, read by the
	 * item click listener and by getView.
	 */
	private ArrayList<Long> rIDs;
	private SiteNameAdapter listAdapter;
	/**
	 * Dialog labels filled by initOptions at the CONNECT, EDIT and DELETE positions.
	 */
	private String[] options = new String[3];
	/**
	 * selectedName and selectedRID are set by a row click and read later by the option handlers
	 * once the user picks from the dialog.
	 */
	private String selectedName;
	private Long selectedRID;
	private String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

	/**
	 * Must run before showOptions builds the dialog, since the dialog items come straight from
	 * this array.
	 */
	private void initOptions(){
		System.out.println(getResources().getString(R.string.list_connect));
		options[CONNECT] = getResources().getString(R.string.list_connect);
		options[EDIT] = getResources().getString(R.string.list_edit);
		options[DELETE] = getResources().getString(R.string.list_delete);
	}
	
	/**
	 * Handle with GCM.
	 */
	private void dealWithGCM(){
		// The GCM checks and registration run in RegisterTask off the UI thread.
		RegisterTask task = new RegisterTask();
		task.execute();
		DebugMessage.getInstance().debug("Register to GCM...",
				256);
	}
	
	/**
	 * Checks that the device and manifest support GCM, then asks for registration with
	 * PROJECT_NUMBER; any exception is caught and logged, so a failure never reaches the activity.
	 */
	private  class RegisterTask extends AsyncTask<Void, String, String> {
		@Override
		protected String doInBackground(Void... params) {
			String regId = null;
			try {
				Context context = getApplicationContext();
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
				GCMRegistrar.register(context, PROJECT_NUMBER);
				
				DebugMessage.getInstance().debug(
						"Register success. id " + regId, 256);
			} catch (Exception e) {
				e.printStackTrace();
				DebugMessage.getInstance().debug(
						"Register fail : " + e.getMessage(),
						256);
			}
			return regId;
		}
	}

	/* override methods */
	/**
	 * Initialized all components.
	 * 
	 * @param savedInstanceState
	 *            the bundle for saved instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the native library named "streamer" at the start of onCreate, ahead of the decoder
		// and NAT setup that follow.
		System.loadLibrary("streamer");
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The globally stored settings are reused only while a notification-driven connection is
		// pending; otherwise the Application object cast to MyApp is used, and either choice is
		// stored back globally below.
		if (GlobalSetting.getInstance().getAppSetting() != null
				&& GlobalSetting.getInstance().getAppSetting()
						.isConnectWithNotification()) {
			appSetting = GlobalSetting.getInstance().getAppSetting();
		} else {
			this.appSetting = (MyApp) this.getApplication();
		}
		
		// The OEM type picks the cloud URL and the STUN service URL the decoder is initialised
		// with.
		CloudConnector.setURL(appSetting.getOEMType());
		
		ChannelView.InitDecoder(CloudConnector.getStunServiceURL(appSetting.getOEMType()));
		
		// For OEM types 3 and 4 the NAT service runs on its own thread, so the DVRStreamer call
		// does not hold up onCreate.
		if(appSetting.getOEMType()==4||appSetting.getOEMType()==3){
			new Thread(natService).start();
		}
		
		
		GlobalSetting.getInstance().setAppSetting(appSetting);
        ErrorDefine.getInstance().initMsgs(this);
		setContentView(R.layout.bookmark_list);
		if (appSetting.isSupportGCM()) {
			dealWithGCM();

			NotificationManager gNotMgr = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the notification with ID 0 once the list is shown.
			gNotMgr.cancel(0);

		}
		
		// Only OEM type 7 makes the back button visible; type 4 and all others keep the layout's
		// default.
		if (appSetting.getOEMType() == 4) {
			//Nothing to do by this moment.
		}else if(appSetting.getOEMType() == 7) {
			Button backBtn =(Button) findViewById(R.id.bookmarklist_back);
			backBtn.setVisibility(View.VISIBLE);
			
		}
		
		findViewById(R.id.bookmark_text).setVisibility(View.GONE);
		
		/* give options information */
		initOptions();

		/* give my list view a listener */
		bookmarkList = (ListView) this.findViewById(R.id.bookmark_list);
		// A click reads the row's shown name and the row ID at the same position in rIDs, then
		// opens the options dialog; this relies on rIDs staying in step with the adapter.
		bookmarkList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						TextView siteNameTx = (TextView) view
								.findViewById(R.id.site_name);

						selectedName = (String) siteNameTx.getText();
						/* get the row ID in database */
						selectedRID = rIDs.get(position);

						showOptions();
					}

				});
		
		  // Listens for the system-dialog-close broadcast so Home presses can be recorded; it is
		  // unregistered in onDestroy.
		  IntentFilter localIntentFilter = new IntentFilter(
		            "android.intent.action.CLOSE_SYSTEM_DIALOGS");
		    registerReceiver(homeAreaPressReceiver, localIntentFilter);
		
        appSetting.setActivityRunning(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		System.out.println("onNewIntent!!!!");
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onNewIntent()",
				8);
		// Replaces the stored intent so later getIntent calls, such as the removeExtra in
		// connectWithNotification, see the newest one.
		this.setIntent(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onStart()",
				8);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onRestart()",
				8);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onResume()",
				8);
		/* open the database */
		if (bh == null) {
			bh = new BookmarkHelper(this);
		}
		
		/* re-obtain the data */
		refreshListView();
		if (appSetting.isConnecting()) {
			appSetting.setIsConnecting(false);
		}
		
	   // The pending notification is consumed once: its flag is cleared first so a later onResume
	   // does not connect again, and its address, channel and time are copied into the bundle
	   // handed on to the player.
	   if (appSetting.isConnectWithNotification()) {
	        appSetting.setIsConnectWithNotifcation(false);
	        
			Bundle notificationBundle = new Bundle();
			MyApp.NotificationInfo notificationInfo = appSetting.getNotificationInfo();
			notificationBundle.putString("address",notificationInfo.getAddress());
			notificationBundle.putString("ch",notificationInfo.getCh());
			notificationBundle.putString("time",notificationInfo.getTime());
			// This local hides the field and reads the Application object, so the auto-connect
			// check uses the application's settings even when the field holds the global copy.
			MyApp appSetting = (MyApp) this.getApplication();
			if (notificationBundle != null
					&& appSetting.isSupportAutoConnectPNS()) {
				if (notificationBundle.containsKey("address")) {
					DebugMessage
							.getInstance()
							.debug("Auto connect to device by information of bundle.",
									256);
					connectWithNotification(notificationBundle);
				}
			}
	   }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onPause()",
				8);
		/* close the database */
		if (bh != null) {
			DebugMessage.getInstance().debug(
					this.getClass().getName() + " : close bookmark Helper",
					1);
			bh.close();
			bh = null;
		}
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onStop()",
				8);
		

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onDestroy()",
				8);

	    // For OEM types other than 7, the decoder is released and System.exit(0) ends the whole
	    // process after the list closes.
	    unregisterReceiver(this.homeAreaPressReceiver);
		if (appSetting.getOEMType()!=7){
			ChannelView.UninitDecoder();
		    System.exit(0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		// Back goes through onClickBack, which finishes the activity; false is returned instead of
		// passing the key to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onClickBack(null);
			ret = false;
			break;
	
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/* user defined methods */
	/**
	 * Get all views from the database and update the view.
	 */
	private void refreshListView() {
		// The first call creates the adapter and rIDs; later calls clear both together so they
		// stay parallel. An empty database leaves both empty.
		if (listAdapter != null) {
			listAdapter.clear();
			rIDs.clear();
		} else {
			listAdapter = new SiteNameAdapter(this,
					android.R.layout.simple_list_item_1);
			rIDs = new ArrayList<Long>();

		}

		// getAllBookmarkName is only called when there are rows, because its do-while reads the
		// first row unconditionally.
		Cursor cursor = bh.getAll();
		if (cursor.getCount() > 0) {

			this.getAllBookmarkName(cursor);
		}
		cursor.close();

		bookmarkList.setAdapter(listAdapter);

		listAdapter.notifyDataSetChanged();

	}

	/**
	 * Get all the bookmarks from specific cursor
	 * 
	 * @param cursor
	 *            The specific cursor.
	 */
	private void getAllBookmarkName(Cursor cursor) {
		// With 3 rows, moveToFirst lands on row 1, the loop adds names and IDs for rows 1, 2 and
		// 3, and moveToNext returns false after the third. Each name and its ID are added in the
		// same pass.
		cursor.moveToFirst();
		do {
			DebugMessage.getInstance().debug(
					"get bookmark : " + cursor.getString(BookmarkHelper.SQL_INDEX_ROW_ID),
					1);

			listAdapter.add(cursor.getString(BookmarkHelper.SQL_INDEX_NAME));

			rIDs.add(cursor.getLong(BookmarkHelper.SQL_INDEX_ROW_ID));
		} while (cursor.moveToNext());

	}

	/**
	 * Shows all the options up.
	 */
	private void showOptions() {
		// Items appear in options order, so the clicked index equals CONNECT, EDIT or DELETE;
		// Cancel does nothing.
		AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(this);

		optionsBuilder.setTitle(selectedName);
		optionsBuilder.setItems(options, ListClick);
		optionsBuilder.setNeutralButton(getResources().getText(
				R.string.Btn_Cancel), CancelClick);

		optionsBuilder.show();
	}

	/**
	 * Select a option listener.
	 */
	private DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
		// which is the item position: 0 connects, 1 edits, 2 deletes; any other value is ignored.
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case CONNECT:
				onClickConnect();
				break;
			case EDIT:
				onClickEdit();
				break;
			case DELETE:
				onClickDelete();
				break;
			}
		}
	};

	private DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	/**
	 * Click for adding a new video server.
	 * 
	 * @param view
	 *            Which views is the function applied to.
	 */
	public void onClickAddBtn(View view) {
	
		// Reads the system ALWAYS_FINISH_ACTIVITIES setting, defaulting to 0 when absent; any
		// non-zero value shows a warning and stops. onClickEdit and onClickConnect make the same
		// check.
		int alwaysFinishActivities = android.provider.Settings.System.getInt(getContentResolver(),
				Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		if(alwaysFinishActivities != 0)
		{
			showSystemWrongSettingDialog();
			return ;
		}
		
		Intent i;
		// OEM types 3 and 4 open BookmarkChoose, others open the editor directly; request code 0
		// makes onActivityResult show the result toast.
		if (appSetting.getOEMType() == 4 || appSetting.getOEMType() == 3) {
			i = new Intent(this, BookmarkChoose.class);
		}else{
			i = new Intent(this, BookmarkEditActivity.class);
		}	
		startActivityForResult(i, 0);
	}

	/**
	 * Click for going back.
	 * 
	 * @param view
	 *            Which view does the function applied to.
	 */
	public void onClickBack(View view) {
		finish();
	}
	
	/**
	 * Click for showing the help page.
	 * 
	 * @param view
	 *            Which view does the function applied to.
	 */
	public void onClickHelpBtn(View view) {
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}

	/**
	 * Click for showing the app name and version.
	 * 
	 * @param view
	 *            Which view does the function applied to.
	 */
	public void onClickAboutBtn(View view) {
		
		// The message is the version title followed by versionName and a newline; if the package
		// lookup fails it holds the title text only.
		String title = (String) getResources().getText(R.string.app_name)
				+ ":";
		StringBuffer buf = new StringBuffer();
		buf.append(getResources().getText(R.string.show_app_ver_title));
		String info = "";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			String sVersion = pInfo.versionName;

			buf.append(sVersion + "\n");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		info = buf.toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(info);
		builder.setPositiveButton(getResources().getText(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing to do
					}

				});
		builder.show();

	}

	/**
	 * Click for edit a Video server.
	 */
	private void onClickEdit() {
		
		int alwaysFinishActivities = android.provider.Settings.System.getInt(getContentResolver(),
				Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		if(alwaysFinishActivities != 0)
		{
			showSystemWrongSettingDialog();
			return ;
		}
        // Cloud bookmarks open CloudSiteEditor, all others BookmarkEditActivity; both receive the
        // row ID under "rID" with request code 0.
        BookmarkData bmData = bh.getBookmark(selectedRID);
		Intent i ;
		
		if (bmData.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD) {
			i = new Intent(this, CloudSiteEditor.class);
		}else{
			i = new Intent(this, BookmarkEditActivity.class);
		}
		
		Bundle b = new Bundle();
		b.putLong("rID", selectedRID);

		i.putExtras(b);
		startActivityForResult(i, 0);
	}

	/**
	 * Click for delete a video server.
	 */
	private void onClickDelete() {
		// The message depends on device type and OEM: cloud bookmarks get an OEM-specific text for
		// types 4 and 3 and no message for other types. Yes deletes the row and refreshes the list
		// so the adapter and rIDs drop it together.
		BookmarkData bmData = bh.getBookmark(selectedRID);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(bmData.getName());
	
			if(bmData.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD)
			{
				if(appSetting.getOEMType()==4)
					builder.setMessage(getResources().getString(
							R.string.Text_Delete_CloudSite_AVERTX));
				else if(appSetting.getOEMType()==3)
					builder.setMessage(getResources().getString(
							R.string.Text_Delete_CloudSite_PCO));
				
			}else{
				builder.setMessage(getResources().getString(
						R.string.Text_Delete_Site));
			}
			builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});

			builder.setPositiveButton(getResources().getText(android.R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							bh.delete(selectedRID);
							refreshListView();
						}

						
					});
		builder.show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0 from add or edit is handled; RESULT_ADD and RESULT_UPDATE show a
		// toast, and any other result shows nothing.
		if (requestCode == 0) {
			CharSequence showMsg = null;
			if (resultCode == BookmarkEditActivity.RESULT_ADD) {
				showMsg = getResources().getText(
						R.string.Text_Create_Bookmark_Success);
			} else if (resultCode == BookmarkEditActivity.RESULT_UPDATE) {
				showMsg = getResources().getText(
						R.string.Text_Update_Bookmark_Success);
			}

			if (showMsg != null) {
				Toast toast = Toast.makeText(this, showMsg, Toast.LENGTH_LONG);
				toast.show();
			}
		}

	}

	// Get matched bookmark data by address(Ip).

	private BookmarkData getMatchedBmData(String address) {
		// Scans every bookmark in order and compares the address exactly, returning the first
		// match built from the cursor's current row, or null when nothing matches or there are no
		// rows. The cursor is closed on both paths. A null address throws NullPointerException at
		// compareTo.
		BookmarkData bmData = null;
		Cursor cursor = bh.getAll();

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				DebugMessage.getInstance().debug(
						"get bookmark : " + cursor.getString(BookmarkHelper.SQL_INDEX_ROW_ID),
						1);
				if (address.compareTo(cursor.getString(BookmarkHelper.SQL_INDEX_ADDRESS)) == 0) {
					bmData = bh.getBookmarkFromCursor(cursor);
					cursor.close();
					return bmData;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return bmData;
	}

	/**
	 * After push notification incoming, connect to camera automatically.
	 */
	public void connectWithNotification(Bundle bundle) {
		BookmarkData bmData;
		// The extra is removed from the activity's intent so the same address is not processed
		// twice.
		String address = bundle.getString("address");
		getIntent().removeExtra("address"); // Always clear bundle information
											// if data has been processed.
		DebugMessage.getInstance().debug("get address = " + address,
				256);
		/* open the database */
		if (bh == null) {
			bh = new BookmarkHelper(this);
		}
		bmData = getMatchedBmData(address);

		if (bmData == null) {
			DebugMessage.getInstance().debug(
					"There is no matching Camera to connect." + address,
					256);
		} else {
			// DVR bookmarks open DVRLiveActivity and IP cameras open IPCamPlayerActivity; any
			// other type returns without connecting. The bookmark is added to the same bundle
			// under "serializeBookmark", so the player also receives address, ch and time.
			Intent connectIntent = null;
			if (bmData.getDeviceType() == BookmarkData.DEVICE_TYPE_DVR) {
				connectIntent = new Intent(this, DVRLiveActivity.class);
			} else if (bmData.getDeviceType() == BookmarkData.DEVICE_TYPE_IPCAM) {
				connectIntent = new Intent(this, IPCamPlayerActivity.class);
			}
			if (connectIntent == null) {
				return;
			}
			bundle.putSerializable("serializeBookmark", bmData);
			connectIntent.putExtras(bundle);
			DebugMessage.getInstance().debug("Connect to address " + address,
					256);
			startActivity(connectIntent);
		}

	}

	// Click Connect bookmark.
	private void onClickConnect() {
		
		int alwaysFinishActivities = android.provider.Settings.System.getInt(getContentResolver(),
				Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		if(alwaysFinishActivities != 0)
		{
			showSystemWrongSettingDialog();
			return ;
		}
		// Registration with the device is sent before the player starts.
		BookmarkData bmData = bh.getBookmark(selectedRID);

		// To make sure we can connect to our selected Camera when we are out of
		// PNS application.
		updateNotificationStat(bmData);

		Intent i = new Intent();
		Bundle b = new Bundle();
        
		// IP cameras open IPCamPlayerActivity, cloud bookmarks open CloudDeviceList, and every
		// other type, DVR and VSS included, opens DVRLiveActivity.
		switch (bmData.getDeviceType()) {
		
		case BookmarkData.DEVICE_TYPE_IPCAM:
			i.setClass(this, IPCamPlayerActivity.class);
			break;
		case BookmarkData.DEVICE_AVX_CLOUD:
			i.setClass(this, CloudDeviceList.class);
			break;
		default:
			i.setClass(this, DVRLiveActivity.class);
			break;
		}
		b.putSerializable("serializeBookmark", bmData);

		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * Handle with notification feature.
	 * 
	 * @param data
	 *            The bookmark data.
	 */
	private void updateNotificationStat(BookmarkData data) {
		MyApp appSetting = (MyApp) this.getApplication();
		if (appSetting.isSupportGCM()) {
			if (appSetting.getRegId() == null) {
				appSetting.setRegId(GCMRegistrar
						.getRegistrationId(BookListActivity.this));
			}

			int deviceType = data.getDeviceType();
			if (deviceType == BookmarkData.DEVICE_TYPE_DVR || deviceType == BookmarkData.DEVICE_TYPE_VSS) {
				StringBuffer sRegBuffer = new StringBuffer("http://"
						+ data.getAddress() + "/regPNS.set?");
				if (data.getNotification() == BookmarkData.NOTIFICATION_ON) {
					sRegBuffer.append("ON");
				} else if (data.getNotification() == BookmarkData.NOTIFICATION_OFF) {
					sRegBuffer.append("OFF");
				}

				sRegBuffer.append("&type=droidguard" + "&IP="
						+ data.getAddress());
				sRegBuffer.append("&ID=" + appSetting.getRegId());
				AsynHttpRequest request = new AsynHttpRequest(null);
				HttpHost host = new HttpHost(data.getAddress(),
						data.getPort());
				HttpGet regCmd = new HttpGet(sRegBuffer.toString());

				request.initWithArgs(host, null, regCmd, null);
				request.start();
				DebugMessage.getInstance().debug(
						"Send cmd to server for register.", 256);
			}
		}
	}
	
	/**
	 * Sets the Home-pressed flag in the settings only for CLOSE_SYSTEM_DIALOGS with reason
	 * "homekey"; a null reason or any other reason is ignored.
	 */
	private BroadcastReceiver homeAreaPressReceiver = new BroadcastReceiver() {

		final String SYSTEM_DIALOG_REASON = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON);

				// for HOME key
				if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					appSetting.setPressHomeByActivity(true);

				}
			}
		}

	};
	
	/**
	 * Body of the NAT thread started in onCreate for OEM types 3 and 4.
	 */
	private Runnable natService= new Runnable() {
		@Override
	    public void run()
	    {
			DVRStreamer.startNATService();
	    }
	};
	
	/**
	 * Warning shown when the always-finish setting is on; its OK button only dismisses it.
	 */
	private void showSystemWrongSettingDialog()
	{
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getResources().getString(R.string.Text_Warning));
		    builder.setMessage(getResources().getString(R.string.Text_System_Wrong_Settings));
		    builder.setNegativeButton(getResources().getString(R.string.Btn_OK), 
		    		new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
		    
		    builder.show();
	}
	
	
	
	// Unregister GCM.
	private class UnregisterTask extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Unregisters from GCM and resets the cached registration ID to an empty string;
			// exceptions are caught and their message logged.
			try {
				Context context = getApplicationContext();
				GCMRegistrar.unregister(context);
				appSetting.setRegId("");
				DebugMessage.getInstance().debug("Unregister success.",
						256);
			} catch (Exception e) {
				e.printStackTrace();
				DebugMessage.getInstance()
						.debug("Unregister fail.", 256);
				DebugMessage.getInstance().debug(e.getMessage(),
						256);
			}

			return null;
		}
	}
	
	
	/**
	 * Display list content.
	 */
	private class SiteNameAdapter extends ArrayAdapter<String> {

		public SiteNameAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView or inflates bookmarklist_item, then sets the name and picks the
			// icon: cloud bookmarks get the cloud icon, others load "site_<rowID>.png" from app
			// files (row 12 gives "site_12.png") if it exists, or else the default image. If bh is
			// null, convertView is returned unchanged and may be null. Each call looks up its row
			// through bh.getBookmark.
			View v = convertView;
			LayoutInflater inflater = LayoutInflater.from(getContext());

			if (bh != null) {

				if (v == null) {
					v = inflater.inflate(R.layout.bookmarklist_item, parent,
							false);
				}
				ImageView siteIconImg = (ImageView) v
						.findViewById(R.id.default_img);
				TextView siteNameTx = (TextView) v.findViewById(R.id.site_name);
				siteNameTx.setText(super.getItem(position));
				
			    BookmarkData data = bh.getBookmark(rIDs.get(position));
			    if(data.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD)
			    {
			       siteIconImg.setImageResource(R.drawable.cloud_icon);
			    }else{
				// set image to ImageView
				    String fileName="site_"+rIDs.get(position)+".png";
				    File imgFile = getBaseContext().getFileStreamPath(fileName);
					if (imgFile.exists()) {
						System.out.println(fileName+"exist");
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						siteIconImg.setImageBitmap(myBitmap);
				     }else{
				    	//Set default image. 
				    	siteIconImg.setImageResource(R.drawable.default_image);
				     }
			    }
			}
			return v;

		}

	}

}
