/*
 * Runs a device search on a background thread, lists the devices it finds, and marks each row
 * whose IP matches a stored bookmark. The search thread reports through onGetResult, which posts
 * the list to DeviceSearchListHandler on the main thread; the handler then reloads the bookmark
 * IPs and rebuilds the adapter. Tapping a row opens a three-choice dialog: quick connect, add
 * bookmark or network setup. Network setup first sends an authenticated HTTP request to the device
 * and, on success, opens the network settings screen. Child screens report back through
 * onActivityResult, which sets fields that onResume then acts on, and a multicast lock is held
 * from the start of a search until its result is shown or the user leaves.
 */
package com.jalsaria.droidguard.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.DeviceSearchThread;
import com.jalsaria.utils.DeviceSearchThread.IDeviceSearchListener;
import com.jalsaria.utils.DeviceSearchThread.OneDevice;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.view.TransparentLoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class DeviceSearchListActivity extends Activity
		implements IDeviceSearchListener, IHttpRequestCallback {
	/**
	 * Message codes for DeviceSearchListHandler; the search result and the outcome of the
	 * authentication request reach the main thread through them.
	 */
	private final static int MSG_GET_DEVICES   = 0;
	private final static int MSG_AUTH_SUCCESS = 1;
	private final static int MSG_AUTH_FAILED = 2;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final static int RQC_QUICK_CONNECT = 0;
	private final static int RQC_EDIT = 1;
	private final static int RQC_SET_IP = 2;
	
	private final static boolean isSupportEditQuickConnect = true;

	/**
	 * The running search, or null when none is running; onGetDevices clears it, and leaving the
	 * screen cancels it if it is still set.
	 */
	protected DeviceSearchThread dsThread = null;
	private Handler handler = null;
	private ListView listView = null;
	private DeviceAdapter adapter = null;
	private BookmarkHelper bh = null;
	private LayoutInflater inflater;
	protected ImageButton refreshBtn;
	/**
	 * Lets onResume start a search only on its first run, not on each return from a child screen.
	 */
	private boolean bFirstTimeSearched = false;
	WifiManager.MulticastLock multicastlock = null;
	/**
	 * Devices from the last finished search, set on the main thread by the handler; both the
	 * adapter and the item clicks index it by list position.
	 */
	private ArrayList<OneDevice> searchedDevices;
	/**
	 * IP strings read from column 3 of the bookmark rows; the list is created on the first load
	 * and later cleared and refilled.
	 */
	private ArrayList<String> storedIPs = null;
	/**
	 * Device of the last tapped row; the option dialog, the authentication request and the network
	 * setup screen all read it.
	 */
	private OneDevice chooseDevice;
	/**
	 * Built on the first tap and reused for later taps.
	 */
	private String[] options = null;
	private OnClickListener optClick = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The which index follows the order of options: 0 quick connect, 1 add bookmark, 2
			// network setup.
			switch (which) {
			case 0:
				// Builds a bookmark from the device with fixed default credentials for the quick
				// connect screen; the port string is parsed here, so a non-numeric port throws
				// NumberFormatException.
				BookmarkData bmData = new BookmarkData(999, chooseDevice.name, 1, chooseDevice.ip, 
						Integer.parseInt(chooseDevice.port), 
						"Admin", "1234", 1, 0);
				Intent i = new Intent();
				Bundle b = new Bundle();
				i.setClass(DeviceSearchListActivity.this, QuickConnectEditActivity.class);
				b.putSerializable("serializeBookmark", bmData);
				i.putExtras(b);
				
				// The edited bookmark returns in onActivityResult under RQC_QUICK_CONNECT and is
				// opened from onResume.
				startActivityForResult(i, RQC_QUICK_CONNECT );

				break;
			case 1:
				// Passes the device's ip, port and name so the bookmark screen can prefill them; a
				// RESULT_ADD reply sets bNeedRefreshExistedCheck.
				Intent intent = new Intent(DeviceSearchListActivity.this, BookmarkEditActivity.class);
				Bundle extras = new Bundle();
				extras.putString("ip", chooseDevice.ip);
				extras.putString("port", chooseDevice.port);
				extras.putString("name", chooseDevice.name);
				intent.putExtras(extras);
				startActivityForResult(intent , RQC_EDIT);
				break;
			case 2:
				
				// Network setup asks for the device's credentials before anything is sent.
				createAuthdialog();
				break;
			default:
				break;
			}

		}
	};
	private class ClickDSItemListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Builder optionsBuilder = new Builder(DeviceSearchListActivity.this);
			// position indexes searchedDevices, the same list the adapter was built from.
			chooseDevice = searchedDevices.get(position);
			optionsBuilder.setTitle(chooseDevice.ip);
			if (options == null){
				options = new String[3];
				options[0] = getResources().getString(R.string.Text_Opt_Quick_Connect);
				options[1] = getResources().getString(R.string.Text_Opt_Add_Bookmark);
				options[2] = getResources().getString(R.string.Text_Opt_Network_Setup);

			}
			optionsBuilder.setItems(options, optClick);

			optionsBuilder.setNegativeButton(R.string.Btn_Cancel,cancelClick);
			optionsBuilder.show();

		}

	}
	/**
	 * Does nothing; the button only closes the dialog.
	 */
	private OnClickListener cancelClick = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * getView inflates a fresh row on every call and reads searchedDevices directly rather than
	 * the adapter's items; onGetDevices passes that same list to the constructor.
	 */
	private class DeviceAdapter extends ArrayAdapter<OneDevice> {
		public DeviceAdapter(Context context, int textViewResourceId,
				List<OneDevice> objects) {
			super(context, textViewResourceId, objects);
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.device_search_item, null);
			ImageView checkbox = (ImageView)convertView.findViewById(R.id.imagechecked);
			TextView textview = (TextView)convertView.findViewById(R.id.infotext);
			TextView macview = (TextView)convertView.findViewById(R.id.mactext);
			// The check mark is shown only when the IP is among the stored bookmarks; otherwise
			// the freshly inflated row keeps the layout's default visibility.
			if(checkIfStoredIP( searchedDevices.get(position).ip ))
				checkbox.setVisibility(View.VISIBLE);
			String sInfo = searchedDevices.get(position).name + "\n" + searchedDevices.get(position).ip ;
			textview.setText( sInfo );
			macview.setText( searchedDevices.get(position).mac );
			return convertView;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on while this activity is shown, so it does not turn off during a
		// search.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		setContentView(R.layout.device_search_list);
		
		inflater = LayoutInflater.from(this);

		listView = (ListView)findViewById(R.id.ds_listview);
		listView.setOnItemClickListener(new ClickDSItemListener());
		
		// Created on the main thread here, so messages sent to it run on that thread.
		handler = new DeviceSearchListHandler(this);
		refreshBtn = (ImageButton)findViewById(R.id.ds_list_refresh);
	}
	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(	getClass().getName()
			+ " : onStart()", 8 );
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(	getClass().getName()
			+ " : onRestart()", 8 );
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(	getClass().getName()
			+ " : onResume()", 8 );
		// bh is closed in onPause, so it is reopened on each resume.
		if (null == bh)
			bh = new BookmarkHelper(this);
		if (false == bFirstTimeSearched){
			onClickRefresh(null);
			bFirstTimeSearched = true;
		}	
		// After a bookmark is added, the current list is posted again so the check marks are
		// recomputed against the new bookmarks.
		if (bNeedRefreshExistedCheck)
		{
			onGetResult(searchedDevices);
			bNeedRefreshExistedCheck = false;
		}
		
		// A bookmark returned by the quick connect screen is opened here, once the activity has
		// resumed.
		if (dataByDeviceSearch != null){
			onGetQuickData();
		}
	}
	
	/**
	 * Opens the player with the quick connect bookmark, then clears the field so a later resume
	 * does not open it again.
	 */
	protected void onGetQuickData() {
		Intent i = new Intent();
		Bundle b = new Bundle();
 		i.setClass(this, IPCamPlayerActivity.class);

         b.putSerializable("serializeBookmark", dataByDeviceSearch);
         b.putBoolean("isQuickConnect", false);

         i.putExtras(b);
		startActivity(i);
		dataByDeviceSearch = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(getClass().getName()+ " : onPause()", 8 );
		if (null != bh){
			bh.close();
			bh = null;		
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(	getClass().getName()
			+ " : onStop()", 8 );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(	getClass().getName()
			+ " : onDestroy()", 8 );
		// Left by the system's back key or a turn of the phone: a search still running ends
		// without a result, as with the back button.
		if (dsThread != null)
			dsThread.cancelSearch();
		if (multicastlock != null){
			multicastlock.release();
			multicastlock = null;
		}
	}	
	

	/**
	 * Does the same cleanup as onDestroy, then closes the screen.
	 */
	public void onClickBack(View view) {
		if (dsThread != null)
			dsThread.cancelSearch();
		if (multicastlock != null){
			multicastlock.release();
			multicastlock = null;
		}
		finish();
	}
	/**
	 * The button stays disabled until onGetDevices enables it again, which keeps a second tap from
	 * starting another search in the meantime.
	 */
	public void onClickRefresh(View view) {

		refreshBtn.setEnabled(false);
		
		// Multicast packets must be received while the search runs
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The lock is released in onGetDevices, or in onClickBack or onDestroy if the user leaves
		// first.
		multicastlock = wm.createMulticastLock("pco.mobile.pingpong");
		multicastlock.acquire();
		
		dsThread = new DeviceSearchThread(); 
		// The thread reports its result through onGetResult on this activity.
		dsThread.setDeviceSearchListener(this);
		dsThread.start();
	}
	/**
	 * Collects the IP in column 3 of every bookmark row into storedIPs.
	 */
	public void getAllIPsFromBH(){
		
		try
		{
		    // bh is closed while the activity is paused, and a search can end then: a helper of its
		    // own reads the bookmarks.
		    BookmarkHelper helper = (null == bh) ? new BookmarkHelper(this) : bh;
		    Cursor cursor = helper.getAll();
			
		    if (null == storedIPs) { 
		    	storedIPs = new ArrayList<String>();
		    } else { 
		    	storedIPs.clear();
		    }
		    
	    	if (cursor.moveToFirst()){
	    		do {	
	    			DebugMessage.getInstance().debug("get bookmark ip : " +
	    					cursor.getString(3), 1);
	    			storedIPs.add(cursor.getString(3));
	    		} while (cursor.moveToNext());
	    	}
		    cursor.close();
		    // Closes only a helper opened here; the activity's own bh stays open until onPause.
		    if (helper != bh)
		    	helper.close();
		    
		}catch(Exception e) {
		    	
		}
	}
	@Override
	public void onGetResult(ArrayList<OneDevice> devices) {

		// The handler was created on the main thread in onCreate, so sending the result there moves
		// the list, stored IPs and button updates onto that thread, whatever thread reported it: the
		// rows are drawn there from searchedDevices and storedIPs, so neither changes mid-draw.
		handler.obtainMessage(MSG_GET_DEVICES, devices).sendToTarget();
	}

	/**
	 * Runs on the main thread after the handler has set searchedDevices and storedIPs; clearing
	 * dsThread means a later exit does not cancel a search that has already finished.
	 */
	public void onGetDevices(){
		dsThread = null;
		refreshBtn.setEnabled(true);
		
		// An empty result shows a notice, but the adapter is still rebuilt, so an earlier list is
		// replaced by the empty one.
		if (this.searchedDevices.size() == 0 ){
			Builder builder = new Builder(this);
			builder.setTitle(	getResources().getString(R.string.Text_RESULT));
			builder.setMessage(	getResources().getString(R.string.Text_No_Device));
			builder.setNegativeButton(	getResources().getString(R.string.Btn_Close),new OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}

		adapter = new DeviceAdapter(this, R.layout.device_search_item, searchedDevices);
		listView.setAdapter(adapter);
		
		if (multicastlock != null){
			multicastlock.release();
			multicastlock = null;
		}
	}
	private boolean checkIfStoredIP(String sIP) {
		boolean bRet = false;

		int size = storedIPs.size();
		for(int i=0;i<size;i++)
		{
			if( 0 == storedIPs.get(i).compareTo(sIP) ) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	/**
	 * Set in onActivityResult after a quick connect edit, then used and cleared by onGetQuickData
	 * from onResume.
	 */
	protected BookmarkData dataByDeviceSearch = null;
	/**
	 * Set when a bookmark is added and cleared in onResume once the list has been reposted.
	 */
	protected boolean bNeedRefreshExistedCheck = false;
	
	/**
	 * When a child screen returns, this runs before onResume, so the fields set here are already
	 * in place when onResume checks them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		CharSequence showMsg = null;
		
		switch (requestCode)
		{
		case RQC_QUICK_CONNECT:
			if ( QuickConnectEditActivity.FINISH_OK == resultCode ){
				// The extras are read only on FINISH_OK, so other results leave dataByDeviceSearch
				// null.
				dataByDeviceSearch = (BookmarkData) data.getExtras().getSerializable("serializeBookmark");
			}	
			break;
		case RQC_EDIT:
			if ( BookmarkEditActivity.RESULT_ADD == resultCode ){
				showMsg = getResources().getText(R.string.Text_Create_Bookmark_Success);
				Toast.makeText(this, showMsg, Toast.LENGTH_LONG).show();
				bNeedRefreshExistedCheck = true;
			}		
			break;
		case RQC_SET_IP:
			if ( NetworkSettingActivity.RESULT_FINISH == resultCode ){
				showMsg = getResources().getText(R.string.Text_SetIP_Success);
				Toast.makeText(this, showMsg, Toast.LENGTH_LONG).show();
			}		
			break;
		default:
			break;
		}
	 }

	/**
	 * Shown while the authentication request runs and dismissed in onSuccess or onFailed.
	 */
	private TransparentLoadingDialog loadingDialog = null;
	private AsynHttpRequest authRequest = null;
	
	@SuppressLint("InflateParams")
	private void createAuthdialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(	getResources().getString(R.string.Text_Authentication));
		
		View v = inflater.inflate(R.layout.username_passwork, null);
		builder.setView(v);
		final EditText userText = (EditText)v.findViewById(R.id.auth_user);
		final EditText pwText = (EditText)v.findViewById(R.id.auth_pwd);
		builder.setPositiveButton(	getResources().getString(R.string.Btn_OK), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
				loadingDialog = new TransparentLoadingDialog(DeviceSearchListActivity.this);
				loadingDialog.show();
				
				authRequest = new AsynHttpRequest(DeviceSearchListActivity.this);
	            // The device's port string is parsed here in the same way as for quick connect.
	            HttpHost targetHost = new HttpHost(chooseDevice.ip, Integer.parseInt(chooseDevice.port));
	            UsernamePasswordCredentials cred = new UsernamePasswordCredentials(userText.getText().toString(), pwText.getText().toString());
	            
	            // onSuccess checks the reply text for dhcp to decide the value of isDHCP.
	            HttpGet cmd = new HttpGet("cgi-bin/admin/param.cgi?action=list&group=Network.BootProto");

	            authRequest.initWithArgs(targetHost, cred, cmd);
	            authRequest.start();
				
			}
		});
		
		builder.setNegativeButton(	getResources().getString(R.string.Btn_Cancel), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
		
	
	}
	
	/**
	 * Taken from the last successful authentication reply and passed as the dhcp extra to the
	 * network settings screen.
	 */
	private boolean isDHCP = false; 
	@Override
	public void onSuccess(int type, String result) {
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();
		
		isDHCP = false;
		if (result.contains("dhcp"))
			isDHCP = true;
		System.out.println("result: " + result);
		
		handler.sendEmptyMessage(MSG_AUTH_SUCCESS);
	}

	@Override
	public void onFailed(int type, int resultCode) {
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();
		
		System.out.println("auth failed");
		handler.sendEmptyMessage(MSG_AUTH_FAILED);
	}
	
	@Override
	public void onGetCookieStore(CookieStore cookie) {
		
	}
	
	@Override
	public void needToGetCompany() {
		
	}

	/**
	 * Passes every field of the chosen device plus isDHCP; a RESULT_FINISH reply is shown as a
	 * toast in onActivityResult.
	 */
	private void onGetAuthSuccessMsg() {
		Intent intent = new Intent(DeviceSearchListActivity.this, NetworkSettingActivity.class);
		Bundle extras = new Bundle();
		extras.putString("model", chooseDevice.model);
		extras.putString("proj", chooseDevice.proj);
		extras.putString("name", chooseDevice.name);
		extras.putString("ip", chooseDevice.ip);
		extras.putString("port", chooseDevice.port);
		extras.putString("netmask", chooseDevice.netmask);
		extras.putString("gateway", chooseDevice.gateway);
		extras.putString("dns", chooseDevice.dns);
		extras.putString("mac", chooseDevice.mac);
		extras.putString("dev", chooseDevice.dev);
		extras.putBoolean("dhcp", isDHCP);
		intent.putExtras(extras);				
		startActivityForResult(intent, RQC_SET_IP);
	}

	private void onGetAuthFailedMsg() {
		Toast.makeText(this, R.string.Text_Fail_Auth, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Holds the activity through a weak reference so queued messages do not keep a finished
	 * activity in memory.
	 */
	static class DeviceSearchListHandler extends Handler {
		WeakReference<DeviceSearchListActivity> mTarget;

		DeviceSearchListHandler(DeviceSearchListActivity target) {
			mTarget = new WeakReference<DeviceSearchListActivity>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceSearchListActivity target = mTarget.get();
			switch(msg.what){
			case MSG_GET_DEVICES:
				// obj is the list that onGetResult passed to obtainMessage.
				target.searchedDevices = (ArrayList<OneDevice>) msg.obj;
				// Stored bookmark IPs are reloaded before the list is rebuilt so the check marks
				// match the bookmarks at this moment. Any failure here is swallowed and leaves
				// storedIPs as it was.
				target.getAllIPsFromBH();
				target.onGetDevices();
				break;
			case MSG_AUTH_SUCCESS:
				target.onGetAuthSuccessMsg();
				break;
			case MSG_AUTH_FAILED:
				target.onGetAuthFailedMsg();
				break;
			}
		}
	}
}
