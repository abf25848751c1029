/*
 * Shows a dialog with one on/off row per relay status ("Relayout A", "B", ...), where tapping a
 * row's button sends the opposite value through DVRHttpCmder. A tap records the pending row and
 * button and opens a cancelable progress dialog. Success and failure callbacks post messages to a
 * Handler, and the UI changes happen in handleMessage: success flips the stored status and the
 * button image, and both outcomes close the progress dialog. The status list is the caller's own
 * object and is updated in place. showDialog must run before any callback because it creates the
 * handler.
 */
package com.jalsaria.droidguard.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.droidguard.ui.R;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IRelayoutActionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DVRRelayoutController implements IRelayoutActionListener
{
	private DVRLiveActivity dvrActivity;
	private DVRHttpCmder httpCmder;
	private LayoutInflater inflater;
	private ArrayList<Integer> relayouts;
	/**
	 * Together with currentIndex, this marks the single pending toggle; a second tap before the
	 * reply overwrites both.
	 */
	private ImageButton currentToggle = null;
	private int currentIndex = 0;
	private ProgressDialog loadingDialog;
	
	//handler
	private static final int HANDLER_SET_SUCCESS= 0;
	private static final int HANDLER_SET_FAILED = 1;
	private Handler handler;
	
	private RelayoutAdapter listAdapter;
	private ListView listView;
	
	public DVRRelayoutController(DVRLiveActivity activity, DVRHttpCmder cmder, ArrayList<Integer> relayouts)
	{
		dvrActivity = activity;
		httpCmder = cmder;
		inflater = LayoutInflater.from(dvrActivity);
		this.relayouts = relayouts;
	}
	
	public void showDialog()
	{
		handler = new RelayoutUIHandler(this);
		listView = new ListView(dvrActivity);
		listAdapter = new RelayoutAdapter(dvrActivity, R.layout.relayout_item, relayouts);
		listView.setAdapter(listAdapter);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dvrActivity);
		builder.setTitle("RELAYOUT STATUS");
		builder.setView(listView);
		builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dvrActivity.onCloseRelayoutDialog();
			}
		});
		builder.show();
	}
	
	private class RelayoutAdapter extends ArrayAdapter<Integer>
	{
		public RelayoutAdapter(Context context, int textViewResourceId, List<Integer> objects)
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = null;
			Integer status = getItem(position);
			// A null status gives a null row view.
			if(status==null)
			{
				return v;
			}
			
			v = convertView;
			if(v==null)
			{
				v = inflater.inflate(R.layout.relayout_item, null);
			}
			//set relayout title
			TextView titleView = (TextView)v.findViewById(R.id.relay_title);
			// Row letters follow the position: 0 gives "Relayout A" and 2 gives "Relayout C".
			char cSymbol = (char)('A'+position);
			String title = "Relayout "+cSymbol;
			titleView.setText(title);
			
			//set button
			ImageButton toggle = (ImageButton)v.findViewById(R.id.relay_toggle);
			// Any non-zero status shows the on image.
			if(status != 0)
			{
				toggle.setImageResource(R.drawable.switchon);
			}
			else
			{
				toggle.setImageResource(R.drawable.switchoff);
			}
			
			// The position is copied into a final local so the click listener can capture it.
			final int finalPos = position;
			toggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onClickRelayoutToggle(finalPos, v);
				}
			});
			return v;
		}
		
	}
	
	/**
	 * The listener is registered again on each tap. The value sent is 1 when the stored status is
	 * 0, and 0 otherwise.
	 */
	private void onClickRelayoutToggle(int index, View v)
	{
		System.out.println("toggle "+index);
		currentToggle = (ImageButton)v;
		currentIndex = index;
		loadingDialog = ProgressDialog.show(dvrActivity, "", "Waiting...", true, true);
		
		//send cmd
		httpCmder.setRelayoutListener(this);
		if(relayouts.get(index)==0)
		{
			httpCmder.setRelayout(index, 1);
		}
		else
		{
			httpCmder.setRelayout(index, 0);
		}
		
	}

	@Override
	public void onSetRelayoutSuccess()
	{
		// The status change is applied in handleMessage rather than inside this callback.
		handler.sendEmptyMessage(HANDLER_SET_SUCCESS);
	}
		
	/**
	 * Flips whatever status is stored, not the value that was sent, and updates only the button
	 * saved at the last tap.
	 */
	private void onGetSetSuccessMessage()
	{
		Integer currentStatus = relayouts.get(currentIndex);
		if(currentStatus==0)
		{
			relayouts.set(currentIndex, 1);
			currentToggle.setImageResource(R.drawable.switchon);
		}
		else
		{
			relayouts.set(currentIndex, 0);
			currentToggle.setImageResource(R.drawable.switchoff);
		}
		closeLoading();
	}

	@Override
	public void onSetRelayoutFailed()
	{
		handler.sendEmptyMessage(HANDLER_SET_FAILED);
	}
	
	private void closeLoading()
	{
		// The progress dialog was created cancelable, so it may already be closed when the reply
		// arrives.
		if(loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
	}
	
	static class RelayoutUIHandler extends Handler
	{
		/**
		 * The handler holds the controller only weakly, so pending messages do not keep it alive.
		 */
		WeakReference<DVRRelayoutController> mTarget;
		RelayoutUIHandler(DVRRelayoutController target)
		{
			mTarget = new WeakReference<DVRRelayoutController>(target);
		}
		@Override
		public void handleMessage(Message message)
		{
			DVRRelayoutController target = mTarget.get();
			switch(message.what)
			{
			case HANDLER_SET_SUCCESS:
				target.onGetSetSuccessMessage();
				break;
				
			case HANDLER_SET_FAILED:
				target.closeLoading();
				break;
			}
		}
	}
}
