/*
 * Edits the network settings of one found device and hands them on as a comma-separated command.
 * onCreate copies the device's fields from the intent extras into a OneDevice, fills the editors,
 * then sets the DHCP box, whose listener enables the address editors only in static mode. OK
 * builds the command and passes it to a DeviceSearchThread before finishing with RESULT_FINISH;
 * Back finishes with RESULT_CANCEL.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DeviceSearchThread;

public class NetworkSettingActivity extends Activity
{
	/**
	 * Same value as Activity.RESULT_CANCELED, which is also what the caller receives if the
	 * activity ends without setting a result.
	 */
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_FINISH = 1;
	private TextView title;
	private CheckBox dhcpCheckbox;
	private EditText editorAddress;
	private EditText editorGateway;
	private EditText editorNetmask;
	private EditText editorDNS;
	private EditText editorMac;
	private DeviceSearchThread.OneDevice setDevice;
	private DeviceSearchThread dsThread;
	/**
	 * Checked means DHCP, so the address, gateway, netmask and DNS editors are disabled; the MAC
	 * editor is left as it is.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			System.out.println(isChecked);

			boolean bEnable = true;
			if(isChecked)
				bEnable = false;

			editorAddress.setEnabled(bEnable);
			editorGateway.setEnabled(bEnable);
			editorNetmask.setEnabled(bEnable);
			editorDNS.setEnabled(bEnable);	
		}
	};

	private void initUI()
	{
		title = (TextView)findViewById(R.id.device_setting_title); 
		dhcpCheckbox = (CheckBox)findViewById(R.id.checkBox_dhcp);
		dhcpCheckbox.setOnCheckedChangeListener(checkedListener);
		editorAddress = (EditText)findViewById(R.id.device_setting_ip);
		editorGateway = (EditText)findViewById(R.id.device_setting_gateway);
		editorNetmask = (EditText)findViewById(R.id.device_setting_netmask);
		editorDNS = (EditText)findViewById(R.id.device_setting_dns);
		editorMac = (EditText)findViewById(R.id.device_setting_mac);
	}

	private void fillValues()
	{
		title.setText(setDevice.name);
		editorAddress.setText(setDevice.ip);
		editorGateway.setText(setDevice.gateway);
		editorNetmask.setText(setDevice.netmask);
		editorDNS.setText(setDevice.dns);
		editorMac.setText(setDevice.mac);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.device_network_setting);
		initUI();


		Intent intent = getIntent();
		Bundle bundle = intent.getExtras(); 
		dsThread = new DeviceSearchThread();
		// OneDevice is an inner class, so it needs this DeviceSearchThread instance to be created.
		setDevice = dsThread.new OneDevice();

		setDevice.model = bundle.getString("model");
		setDevice.proj = bundle.getString("proj");
		setDevice.name = bundle.getString("name");
		setDevice.ip = bundle.getString("ip");
		setDevice.port = bundle.getString("port");
		setDevice.netmask = bundle.getString("netmask");
		setDevice.gateway = bundle.getString("gateway");
		setDevice.dns = bundle.getString("dns");
		setDevice.mac = bundle.getString("mac");
		setDevice.dev = bundle.getString("dev");
		boolean bDHCP = bundle.getBoolean("dhcp");

		fillValues();
		// Done after fillValues; if this changes the box's state, the listener updates which
		// editors are enabled.
		dhcpCheckbox.setChecked(bDHCP);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStart()",8);
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onRestart()",8);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onResume()",8);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()",8);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStop()",8);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()",8);
	}

	public void onClickBack(View view)
	{
		setResult(RESULT_CANCEL);
		finish();
	}

	public void onClickOK(View view)
	{
		StringBuffer sendCmd = new StringBuffer();

		// Field order is prefix, model, proj, name, IP, port, netmask, gateway, DNS, MAC, dev,
		// then the mode word; with DHCP checked every field comes from the extras and the string
		// ends in ",dhcp".
		sendCmd.append("JalsaRia,03,");
		sendCmd.append(setDevice.model + ",");
		sendCmd.append(setDevice.proj + ",");
		sendCmd.append(setDevice.name + ",");
		if(dhcpCheckbox.isChecked()) //dhcp: keep the current values
		{
			sendCmd.append(setDevice.ip + ",");
			sendCmd.append(setDevice.port + ",");
			sendCmd.append(setDevice.netmask + ",");
			sendCmd.append(setDevice.gateway + ",");
			sendCmd.append(setDevice.dns + ",");			
		}
		else
		{
			// All four fields must pass checkIfValidIP; if any fails a toast is shown and the
			// method returns, so nothing is sent and the screen stays open. The port is never
			// editable and always comes from the extras.
			if(DeviceSearchThread.checkIfValidIP(editorAddress.getText().toString()) && DeviceSearchThread.checkIfValidIP(editorNetmask.getText().toString()) &&
					DeviceSearchThread.checkIfValidIP(editorGateway.getText().toString()) && DeviceSearchThread.checkIfValidIP(editorDNS.getText().toString())) {
				sendCmd.append(editorAddress.getText().toString() + ",");
				sendCmd.append(setDevice.port + ",");
				sendCmd.append(editorNetmask.getText().toString() + ",");
				sendCmd.append(editorGateway.getText().toString() + ",");
				sendCmd.append(editorDNS.getText().toString() + ",");
			} else {
				Toast.makeText(this, getResources().getText(R.string.Text_Invalid_Input), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// MAC and dev always come from the extras, not from the MAC editor.
		sendCmd.append(setDevice.mac + ",");
		sendCmd.append(setDevice.dev + ",");
		if(dhcpCheckbox.isChecked()) //dhcp
		{
			sendCmd.append("dhcp");
		}
		else
		{
			sendCmd.append("static");
		}
		dsThread.setSetting(sendCmd.toString());
		setResult(RESULT_FINISH);
		finish();
	}
}
