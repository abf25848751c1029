/*
 * Fetches a cloud account's device list, or a company list, for the bookmark passed in the
 * serializeBookmark extra, and lets the user pick one entry. CloudConnector reports back through
 * the ICloudConnectCallback methods, which store results in fields and post a message code to
 * DeviceListUIHandler. The handler then refreshes the list, shows an alert or launches
 * DVRLiveActivity, and afterwards closes the loading dialog. Choosing a company opens a new
 * instance of this screen for that company. Choosing a device logs in through the connector and
 * ends either in a relayed route carrying extra login and session strings or in a direct route
 * with credentials stored in the bookmark.
 */
package com.garvanex.nat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.droidguard.ui.DVRLiveActivity;
import com.jalsaria.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CloudDeviceList extends Activity implements CloudConnector.ICloudConnectCallback
{
	// ================================================ //
	// [[ STATIC VARIABLES ]]
	// ================================================ //
	
	private final static int MSG_GET_DEVICE_SUCCESS = 0;
	/**
	 * Negative codes are failures that show an alert, zero refreshes the list, and the positive
	 * codes further down launch the live view.
	 */
	private final static int MSG_GET_DEVICE_FAILED = -1;
	private final static int MSG_NAT_FAILED = -2;
	private final static int MSG_CONNECTION_FULL = -3;
	private final static int MSG_CONNECTION_ANOTHER_ADMIN = -4;
	private final static int MSG_NO_DEVICE_IN_COMPANY = -5;
	
	private final static int MSG_NAT_READY_TODO_NAT = 1;
	private final static int MSG_DIRECTLY_CONNECT = 2;
	
	
	// ================================================ //
	// [[ CLASS VARIABLES ]]
	// ================================================ //
	
	private BookmarkData site = null;
	
	/**
	 * Created once in onCreate; the same connector fetches the list and later logs in to the
	 * chosen device.
	 */
	private CloudConnector connector = null;
	private LayoutInflater inflater = null;
	private ListView dvListView = null;
	/**
	 * Reads cloudDevices or cloudCompanies directly instead of its own item store, so calling
	 * notifyDataSetChanged is what makes new results appear.
	 */
	private DeviceAdapter adapter = null;
	/**
	 * Callbacks hand their work to this handler so that view and dialog calls run on the thread
	 * that created it in onCreate.
	 */
	private Handler uiHandler = null;
	
	/**
	 * Replaced each time a login starts, so closeLoading only dismisses the most recent dialog.
	 */
	private ProgressDialog loadingDialog = null;	
	/**
	 * Wherever both lists are tested, cloudDevices is checked first, so a non-null device list
	 * takes precedence over companies.
	 */
	private ArrayList<CloudDevice> cloudDevices = null;
	private ArrayList<CloudCompany> cloudCompanies = null;
	private MyApp appSetting = null;
	
	// Info For IPCAM Connection
	String loginInfoForCloudDevice = null;	// CloudInfo
	/**
	 * Set together in onGetLoginInfo and read only by doNATConnect, which passes them as the
	 * CloudInfo and SessionInfo extras.
	 */
	String strSession = null;				// SessionInfo
	/**
	 * A copy of site adjusted for each route: relay host and port, direct host with port and
	 * credentials, or a company-qualified username.
	 */
	private BookmarkData siteToConnect = null;
	
	// ================================================ //
	// [[ LIFE CYCLE ]]
	// ================================================ //

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.avx_cloud_devicelist);

		if(GlobalSetting.getInstance().getAppSetting() != null)
			appSetting = GlobalSetting.getInstance().getAppSetting();

		uiHandler = new DeviceListUIHandler(this);
        dvListView = (ListView)findViewById(R.id.dvlist_view);
        dvListView.setOnItemClickListener(itemClickListener);
        inflater   = LayoutInflater.from(this);
        adapter    = new DeviceAdapter(this, R.layout.avx_devicelist_item);
        dvListView.setAdapter(adapter);

		// Indeterminate and cancelable by the user; it stays up until the first handler message,
		// or onDestroy, closes it.
		loadingDialog = ProgressDialog.show(this,"",getResources().getText(R.string.Text_Waiting),true, true);

        Intent intent = getIntent();
        // getDeviceListViaCompanyID starts this screen with its bookmark under the same key, as a
        // Serializable extra.
        site = (BookmarkData)intent.getExtras().getSerializable("serializeBookmark");

		// Start Get Device List
		connector = new CloudConnector();
		connector.setSite(0, site);
		// Results come back through the callback methods below, each of which only stores data and
		// posts to uiHandler.
		connector.getDevicesFromCloud(this, true);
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
		// Dismisses a dialog that is still showing when the activity is torn down.
		closeLoading();
	}
	
	// ================================================ //
	// [[ USER ACTION ]]
	// ================================================ //
	
	public void onClickBack(View view){

		finish();
	}

	// ================================================ //
	// [[ CALL BACK : GET CLOUD DEVICE LIST / LOGIN]]
	// ================================================ //
	
	@Override
	public void onGetDevice(ArrayList<CloudDevice> devices) {
		
		// An empty list leaves cloudDevices null and raises an alert whose OK button leaves this
		// screen.
		if(devices.size() == 0){
			uiHandler.sendEmptyMessage(MSG_NO_DEVICE_IN_COMPANY);
		}else{
			cloudDevices = devices;
			uiHandler.sendEmptyMessage(MSG_GET_DEVICE_SUCCESS);
		}
	}
	
	@Override
	public void onGetCompany(ArrayList<CloudCompany> companies) {
		// Company results share the success code because the adapter already falls back to
		// companies when cloudDevices is null.
		cloudCompanies = companies;
		uiHandler.sendEmptyMessage(MSG_GET_DEVICE_SUCCESS);
	}
	
	@Override
	public void onGetDeviceFailed() {
		uiHandler.sendEmptyMessage(MSG_GET_DEVICE_FAILED);
	}
	
	@Override
	public void onGetDetailFailed() {
		uiHandler.sendEmptyMessage(MSG_NAT_FAILED);

	}
	
    @Override
    public void onGetConnectionFullMsg() {
        uiHandler.sendEmptyMessage(MSG_CONNECTION_FULL);
    }
    
    @Override
    public void onGetAnotherAdmin() {
        uiHandler.sendEmptyMessage(MSG_CONNECTION_ANOTHER_ADMIN);
    }
	
	
	/**
	 * Called when Login Info get back!
	 * Connect to NAT.
	 */
	@Override
	public void onGetLoginInfo( CloudDeviceInfo info, String strInfo ) {
		// Save information that we need.
		loginInfoForCloudDevice = strInfo;
		
		// Session info as "relaySession;relayOrigin"
		StringBuffer sessionBuffer = new StringBuffer();
		// For example, relay session s1 and origin o2 give the session string s1;o2.
		sessionBuffer.append(info.getRelaySession());
		sessionBuffer.append(";");
		sessionBuffer.append(info.getRelayOrigin());
		strSession = sessionBuffer.toString();
		
		//Update the Data that we want to connect.
		siteToConnect = new BookmarkData(site);
		// The copy of the bookmark is pointed at the relay host and port; a non-numeric port makes
		// parseInt throw before any message is posted.
		siteToConnect.setAddress(info.getHost());
		siteToConnect.setPort(Integer.parseInt(info.getPort()));
		
		uiHandler.sendEmptyMessage(MSG_NAT_READY_TODO_NAT);
	}

	
	@Override
	public void onGetDirectlyAccount( CloudDeviceInfo info, String username, String password ){
		// Update the Data that we want to connect.
		siteToConnect = new BookmarkData(site);
		// The direct route keeps the bookmark's other fields but replaces address, port and
		// credentials with those from the login reply.
		siteToConnect.setAddress(info.getHost());
		siteToConnect.setPort(Integer.parseInt(info.getPort()));
		siteToConnect.setUsername(username);
		siteToConnect.setPassword(password);

		uiHandler.sendEmptyMessage(MSG_DIRECTLY_CONNECT);
	}
	
	// ================================================ //
	// [[ LISTENER ]]
	// ================================================ //
	
	//Click ListView Item
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View itemView,
				int index, long viewID) {
			// The list that is loaded decides the action, and this order matches getCount and
			// getView, so the tapped index refers to the list on screen.
			if (cloudDevices != null){ // device list
				
				loginDevice(index);
			} // if : devices
			else if( cloudCompanies != null){ // company list
				
				getDeviceListViaCompanyID(index);
			} // else : company
		}
		
		/**
		 * Try to Login the Device, If Success, go to DVRLive / Start NAT for IPCAM
		 * @param index
		 */
		private void loginDevice(int index){
			CloudDevice selected = cloudDevices.get(index);
			
			// A new dialog covers the login; the handler closes it when the outcome message
			// arrives.
			loadingDialog = ProgressDialog.show(CloudDeviceList.this,"",getResources().getText(R.string.Text_Waiting),true, true);
			connector.loginCloudServerViaDeviceID(selected, CloudDeviceList.this);
		}
		
		/**
		 * Get the deviceList via the Company ID the user selected in the company list.
		 * @param index
		 */
		private void getDeviceListViaCompanyID(int index){
			CloudCompany select = cloudCompanies.get(index);
			
			// save as next look-up string
			siteToConnect = new BookmarkData(site);
			// The new screen fetches with this qualified username; for example, user and company
			// ID 42 give user..42.
			siteToConnect.setUsername(site.getUsername() + ".."
					+ select.getID());
			
			Intent i = new Intent();
			Bundle b = new Bundle();
			i.setClass(CloudDeviceList.this, CloudDeviceList.class);
			b.putSerializable("serializeBookmark", siteToConnect);
			i.putExtras(b);
			// Started without a result, so this screen stays in the back stack behind the
			// company's device list.
			CloudDeviceList.this.startActivity(i);
		}
	};

	
	// ================================================ //
	// [[ UTILITY ]]
	// ================================================ //

	//--------------------------------------------------
	private class DeviceAdapter extends ArrayAdapter<Object> {
		public DeviceAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			// The count follows the activity's lists rather than the adapter's own items; with
			// neither list loaded, the list is empty.
			if(cloudDevices != null) return cloudDevices.size();
			else if(cloudCompanies != null) return cloudCompanies.size();
			else return 0;
		}

		private void setTableViewCell(CloudDevice aDevice, TextView nameText,
				TextView idText) {
			nameText.setText(aDevice.getName());
			idText.setText(aDevice.getID());
		}

		private void setTableViewCell(CloudCompany aCompany, TextView nameText,
				TextView idText) {
			nameText.setText(aCompany.getName());
			idText.setText(aCompany.getID());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the ListView offers one, and inflates a new row
			// otherwise.
			if (v == null)
				v = inflater.inflate(R.layout.avx_devicelist_item, parent, false);

			TextView deviceName = (TextView) v.findViewById(R.id.device_name);
			TextView deviceID = (TextView) v.findViewById(R.id.device_id);
			
			
			if(cloudDevices != null){
				CloudDevice aDevice = cloudDevices.get(position);
				if(aDevice == null){
					v = null;
				}else{
					setTableViewCell(aDevice, deviceName, deviceID);
				}
			}else if(cloudCompanies != null){
				CloudCompany aCompany = cloudCompanies.get(position);
				if(aCompany == null){
					v = null;
				}else{
					setTableViewCell(aCompany, deviceName, deviceID);
				}
			}else{
				v = null;
			}
			return v;
		}
	}

	//--------------------------------------------------
	static class DeviceListUIHandler extends Handler {
		/**
		 * Held weakly so that a queued message does not keep a finished activity reachable;
		 * messages for a collected activity are dropped.
		 */
		WeakReference<CloudDeviceList> mTarget;

		//--------------------------------------------------
		public DeviceListUIHandler(CloudDeviceList target) {
			mTarget = new WeakReference<CloudDeviceList>(target);
		}

		//--------------------------------------------------
		@Override
		public void handleMessage(Message message) {
			CloudDeviceList target = mTarget.get();
			if (target == null)
				return;

			switch (message.what) {
			case MSG_GET_DEVICE_SUCCESS:
				target.adapter.notifyDataSetChanged();
				break;

			case MSG_GET_DEVICE_FAILED:
				target.ShowAlertDialog(target.getResources().getString(R.string.Text_Failed_DeviceList ), target.getResources().getString(R.string.Text_RESULT ), false);
				break;

			case MSG_NAT_FAILED:
				String msg = "";
				// Only OEM types 4 and 3 have a message here; for any other type, empty text is
				// shown.
				if ( target.appSetting.getOEMType() == 4 )
					msg = target.getResources().getString(R.string.Text_Failed_Establish_Video_AVERTX );
				else if ( target.appSetting.getOEMType() == 3 )
					msg = target.getResources().getString(R.string.Text_Failed_Establish_Video_PCO );
				// This overload renders the HTML and makes links in the message tappable.
				target.ShowAlertDialog( Html.fromHtml(msg),  target.getResources().getString(R.string.Text_RESULT ));
				break;

			case MSG_CONNECTION_FULL:
				target.ShowAlertDialog(target.getResources().getString(R.string.Text_err_msg_5 ), target.getResources().getString(R.string.Text_RESULT ), false);
				break;

			case MSG_CONNECTION_ANOTHER_ADMIN:
				target.ShowAlertDialog(target.getResources().getString(R.string.Text_err_msg_6 ), target.getResources().getString(R.string.Text_RESULT ), false);
				break;

			case MSG_NO_DEVICE_IN_COMPANY:
				// Passing true makes OK leave the screen, because a company with no devices leaves
				// nothing to pick.
				target.ShowAlertDialog(target.getResources().getString(R.string.Text_No_Device_In_Company ), target.getResources().getString(R.string.Text_RESULT ), true);
				break;

			case MSG_NAT_READY_TODO_NAT:
                target.doNATConnect();
                break;
                
            case MSG_DIRECTLY_CONNECT:
                target.doDirectlyConnect();
                break;
			}
			
			// Runs for every message that reaches a live activity, including codes this switch does
			// not handle.
			target.closeLoading();
		}
	}

//--------------------------------------------------
	private void doNATConnect(){
    	Intent i = new Intent();
        Bundle b = new Bundle();
        i.setClass(CloudDeviceList.this, DVRLiveActivity.class);
        // Uses the same key this screen reads in onCreate, so the live view receives the adjusted
        // bookmark.
        b.putSerializable("serializeBookmark", siteToConnect);
        
        // Add extra which we need when we connect.
        i.putExtra("CloudInfo", loginInfoForCloudDevice);
        i.putExtra("SessionInfo", strSession);
        
        i.putExtras(b);
        CloudDeviceList.this.startActivity(i);
    }
    
    private void doDirectlyConnect(){
    	Intent i = new Intent();
        Bundle b = new Bundle();
        i.setClass(CloudDeviceList.this, DVRLiveActivity.class);
        b.putSerializable("serializeBookmark", siteToConnect);
        i.putExtras(b);
        // Unlike doNATConnect, no CloudInfo or SessionInfo extras are added; the credentials
        // travel inside the bookmark itself.
        CloudDeviceList.this.startActivity(i);
    }
	
	private void closeLoading() {
		
		if ( loadingDialog != null )
		{
			try
			{
				// isShowing guards against a second dismiss, since closeLoading runs after every
				// handler message and again in onDestroy; any exception is logged at level 16.
				if ( loadingDialog.isShowing() )
					loadingDialog.dismiss();	//Hide Dialog
			}catch(Exception e)
			{
				DebugMessage.getInstance().debug( e.toString(), 16 );
			}
		}
	}
	
	private void ShowAlertDialog( String message, String title, final boolean bAutoLeave)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton( getResources().getString(R.string.Btn_OK ), new DialogInterface.OnClickListener() {
            
        @Override
        public void onClick(DialogInterface dialog, int which) {
	   		 	if ( bAutoLeave )
					onClickBack(null);
			}
        });
        // show() throws when the activity's window is no longer valid, so the exception is logged
        // instead of propagating.
        try
        {
        	builder.show();
        }catch(Exception e)
        {
        	DebugMessage.getInstance().debug( e.toString(), 16 );
        }
    }
	
    private void ShowAlertDialog(Spanned message, String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton( getResources().getString(R.string.Btn_OK ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
        });
        try
        {
            AlertDialog alertDialog = builder.show();
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            // The message view exists only after show(), so it is looked up here;
            // LinkMovementMethod makes its HTML links respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }catch(Exception e)
        {
            DebugMessage.getInstance().debug( e.toString(), 16 );
        }
    }

}
