/*
 * Shows the device's events in a dialog list and lets the user open one or filter them. Picking a
 * row passes that event to the activity and closes the dialog. The filter button first asks the
 * commander for the playback time range; its callback builds the filter dialog and posts a message
 * so the dialog is shown from the handler's looper. On apply, the list is filtered locally when
 * the login reports no real event filter, otherwise a filtered list is requested from the device.
 * Call setHttpCmder before the filter button can be used, and showEventList before updateAdapter.
 */
package com.jalsaria.droidguard.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.droidguard.interfaces.IEventFilterActionListener;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IEventFilterListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EventSelectController implements IEventFilterListener,IEventFilterActionListener
{
	private final static int MSG_GET_PBTIME_SUCCESS = 0;
	/**
	 * Set by the constructor; when true, showEventList reveals the filter button and wires its
	 * click handler.
	 */
	private boolean filterEnabled = false;
	private DVRLiveActivity dvrActivity;
	private EventList eventList;
	private EventAdapter adapter;
	private LayoutInflater inflater;
    private View mainView;
    private AlertDialog dialog;
    /**
     * Stays true from a filter click until the filter dialog is shown, so repeated taps send only
     * one playback time request.
     */
    private boolean bHasClickFilter = false;
    private DVRHttpCmder httpCmder = null;
    private Handler handler = null;
    private ProgressDialog loadingDialog = null;
	/**
	 * Last applied condition; it is reused when a new list arrives and preloaded into each new
	 * filter dialog.
	 */
	private EventFilterCondition currentCondition = null;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View itemView, int index, long viewID) {
        	// Indexes the controller's current list, which updateAdapter also gives to the
        	// adapter, so row positions line up with events.
        	EventInfo selectedEvent = eventList.getEvents().get(index);
    		dvrActivity.onClickAnEvent(selectedEvent);
            dialog.dismiss();
        }
    };
    
    private View.OnClickListener onClickFilter = new View.OnClickListener()
    {
		
		@Override
		public void onClick(View v) {
			if(!bHasClickFilter)
			{
				bHasClickFilter = true;
				loadingDialog = ProgressDialog.show(dvrActivity, "", "waiting...", true, true);
				httpCmder.getPBTime(true); //do this first
			}
			
		}
	};
	private EventFilterDialog filterDialog = null;
    
    /**
     * Holds the controller weakly so a queued message does not keep it alive; messages are handled
     * on the looper of the thread that called setHttpCmder.
     */
    static class EventFilterUIHandler extends Handler{
    	WeakReference<EventSelectController> mTarget;
    	EventFilterUIHandler(EventSelectController target){
    		mTarget = new WeakReference<EventSelectController>(target);
    	}
    	public void handleMessage(Message message) {
    		EventSelectController target = mTarget.get();
    		switch (message.what) {
			case MSG_GET_PBTIME_SUCCESS:
				target.onGetPBTimeMessage();
				break;
			}
        }
    }
	public EventSelectController(DVRLiveActivity activity,EventList list,boolean enableFilter)
	{
		dvrActivity = activity;
		eventList = list;
		inflater = LayoutInflater.from(dvrActivity);
		filterEnabled = enableFilter;
	}
	
	public void setHttpCmder(DVRHttpCmder cmder)
	{
		httpCmder = cmder;
		handler = new EventFilterUIHandler(this);
		httpCmder.setEventFilterListener(this);
	}
	public void updateEventList(EventList list)
	{
		eventList = list;
		if(httpCmder != null)
		{
			// When the device cannot filter, a freshly received list is refiltered with the last
			// condition, so a reload keeps the filter; with device filtering the new list is taken
			// as it is.
			if(httpCmder.getLoginInfo().isSupportRealEventFilter() == false)
			{
				eventList.setFilterCondition(currentCondition);
				eventList.runFilter();
			}
		}
	}
	public void updateAdapter()
	{
		if(loadingDialog != null && loadingDialog.isShowing())
    		loadingDialog.dismiss();
		// Requires showEventList to have created the adapter first.
		adapter.setEvents(eventList.getEvents());
	}
	public void showEventList()
	{
	    adapter = new EventAdapter(dvrActivity, R.layout.eventlist_item, eventList.getEvents());
        mainView = inflater.inflate(R.layout.eventlist,null);
		ListView listView = (ListView)mainView.findViewById(R.id.eventlist);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        if(filterEnabled)
        {
    		Button filterBtn = (Button)mainView.findViewById(R.id.eventFilter);
    		filterBtn.setVisibility(View.VISIBLE);
    		filterBtn.setOnClickListener(onClickFilter);
        }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(dvrActivity);
        builder.setTitle(dvrActivity.getResources().getText(R.string.Text_SELECT_EVENT));
        builder.setView(mainView);
        builder.setPositiveButton(dvrActivity.getResources().getText(R.string.Btn_Cancel), null);
        dialog = builder.show();
	}
	@Override
	public void onGetPBTime(long start, long end) {
		//now we can show the event filter
		
		filterDialog = new EventFilterDialog(dvrActivity, httpCmder, start, end);
		// Passing the last condition lets the dialog reopen with the previous choices.
		filterDialog.setCondition(currentCondition);
		filterDialog.setListener(this);
		// The dialog is shown from the handler rather than here, so the UI work runs on the
		// handler's looper thread.
		handler.sendEmptyMessage(MSG_GET_PBTIME_SUCCESS);
	}
	private void onGetPBTimeMessage() {
		closeLoading();
		filterDialog.showDialog(); //show it
		// Clearing the flag here lets the button start a new request once this dialog is up.
		bHasClickFilter = false;
	}
	@Override
	public void onClickCancel() {
		filterDialog = null;
	}
	@Override
	public void onClickApply(EventFilterCondition condition) {
		//filter locally, or ask the device for a filtered list
		currentCondition = condition;
		// The local path filters the list in place and refreshes at once; the device path only
		// shows a cancelable waiting dialog and sends the request, leaving the list unchanged
		// here.
		if(httpCmder.getLoginInfo().isSupportRealEventFilter() == false)
		{
			eventList.setFilterCondition(condition);
			eventList.runFilter();
			updateAdapter();
		}
		else
		{
			loadingDialog = ProgressDialog.show(dvrActivity, "", "waiting...", true, true);
			httpCmder.getEventListByFilter(currentCondition);

		}
	}
	
	public void closeLoading()
	{
		if(loadingDialog != null && loadingDialog.isShowing())
    		loadingDialog.dismiss();
	}
	private class EventAdapter extends ArrayAdapter<EventInfo>
	{
	    /**
	     * The list actually shown; getCount and getView read it instead of the ArrayAdapter's own
	     * copy, so setEvents can swap lists.
	     */
	    private ArrayList<EventInfo> showEvents;
	    
	    public EventAdapter(Context context, int textViewResourceId,
				List<EventInfo> objects) {
			super(context, textViewResourceId, objects);
			// The cast assumes the list is an ArrayList, as setEvents also requires.
			showEvents = (ArrayList<EventInfo>)objects;
		}
	    public void setEvents(ArrayList<EventInfo> objects)
	    {
	    	showEvents = objects;
			this.notifyDataSetChanged();
	    }
		@Override
	    public int getCount()
	    {
	        return showEvents.size();
	    }
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
			EventInfo aEvent = showEvents.get(position);
			View v = null;
			
			if (aEvent != null)
			{
				// 檢查是否有 layout，若沒有則引入
				v = convertView;
				if (v == null)
				{
					v = inflater.inflate(R.layout.eventlist_item, null);
				}
				// 引入各元件物件
				ImageView eventImage = (ImageView) v.findViewById(R.id.event_icon);
				TextView eventTime = (TextView) v.findViewById(R.id.event_time);
				TextView eventch = (TextView) v.findViewById(R.id.event_ch);

				// 換上實際需要的資料
				switch (aEvent.getType())
				{
					case 'M':
						eventImage.setImageResource(R.drawable.motion);
						break;
					case 'A':
						eventImage.setImageResource(R.drawable.alarm);
						break;
					case 'L':
						eventImage.setImageResource(R.drawable.videoloss);
						break;
				}

				eventTime.setText(aEvent.getDisplayDate());
				eventch.setText("CH " + aEvent.getCH());
			}
			return v;
		}
	}
}
