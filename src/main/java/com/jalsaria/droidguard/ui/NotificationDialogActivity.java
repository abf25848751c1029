/*
 * Shows one event notification, read from the intent extras, in a window with a left icon. Stand
 * clears the extras and closes; Connect warns if a device connection is already in progress,
 * otherwise stores the notification in the application object, starts BookListActivity when no app
 * activity is running, and closes.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.system.DebugMessage;

public class NotificationDialogActivity extends Activity
{ 
	private MyApp appSetting;
	private TextView addressText;
	private TextView channelText;
	private TextView typeText;
	private TextView dateTimeText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onCreate()",8);
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.notification_dialog);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,R.drawable.notification);

		appSetting = (MyApp) getApplication();
		GlobalSetting.getInstance().setAppSetting(appSetting);
		initUI();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()",8);
	}

	private void initUI()
	{
		addressText = (TextView)findViewById(R.id.notification_address_text);
		channelText = (TextView)findViewById(R.id.notification_channel_text);
		typeText = (TextView)findViewById(R.id.notification_type_text);
		dateTimeText = (TextView)findViewById(R.id.notification_dateTime_text);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras(); 
		addressText.setText(bundle.getCharSequence("address"));
		channelText.setText(bundle.getString("ch"));
		// The message is read as type and time joined by " @ "; "Motion @ 10:15" gives type
		// "Motion" and time "10:15", and any parts after the second are ignored.
		String msgParts[] = bundle.getCharSequence("msg").toString().split(" @ ");
		// Without the separator all three fields show "None", including the channel that was just
		// set.
		if(msgParts.length < 2){
			channelText.setText("None");
			typeText.setText("None");
			dateTimeText.setText("None");
		}
		else{
			typeText.setText(msgParts[0]);
			dateTimeText.setText(msgParts[1]);
		}
	}

	public void onClickStand(View view)
	{
		getIntent().removeExtra("address");
		getIntent().removeExtra("ch");
		getIntent().removeExtra("time");
		getIntent().removeExtra("msg");
		finish();
	}

	public void onClickConnect(View view)
	{
		// The warning dialog's button only dismisses it, so this screen stays open for another
		// choice.
		if( appSetting.isConnecting() == true )
		{
			showDeviceConnectingDialog();
		}
		else
		{
			// The notification's extras are copied into app-wide state before this activity
			// finishes.
			appSetting.setIsConnectWithNotifcation(true);
			appSetting.setNotificationInfo(appSetting.new NotificationInfo(getIntent().getStringExtra("address"),getIntent().getStringExtra("ch"),getIntent().getStringExtra("time"),getIntent().getStringExtra("msg") ));
			if(appSetting.isActivityRunning() == false)
			{
				Intent intent = new Intent(this, BookListActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}

	private void showDeviceConnectingDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(getResources().getString(R.string.Text_Warning));
		dialog.setMessage(getResources().getString(R.string.Text_Device_Connecting));
		dialog.setNegativeButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}
}
