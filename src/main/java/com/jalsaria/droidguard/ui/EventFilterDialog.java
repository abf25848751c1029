/*
 * Builds the event-filter dialog and its channel and time sub-dialogs, keeping the current picks
 * in fields shared by all of them, so a sub-dialog's choice shows at once on the main dialog's
 * buttons through showChoices. An unset part of the condition is 0: channel 0, end time 0 or type
 * 0 means that part is off, both when a previous condition is restored and when the new one is
 * built. Times are seconds since the epoch, shown and picked in UTC. setListener must be called
 * before showDialog, since OK and Cancel call the listener directly.
 */
package com.jalsaria.droidguard.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.jalsaria.droidguard.interfaces.IEventFilterActionListener;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.utils.DVRHttpCmder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lets the user filter the event list by channel, time range and type (the event_filter layouts):
 * a check box turns each part on; the channel button picks one of the DVR's channels, the start and
 * end buttons a moment in UTC, like the playback selector, kept inside the recorded range. OK hands
 * the condition to the listener; Cancel tells it so.
 */
@SuppressLint("InflateParams")
public class EventFilterDialog
{
	/**
	 * Event type codes parallel to TYPE_IDS: the radio button at index i stands for TYPES[i].
	 */
	private static final char[] TYPES = { 'M', 'A', 'L' };
	private static final int[] TYPE_IDS = { R.id.EventFilter_RadioMotion, R.id.EventFilter_RadioAlarm,
			R.id.EventFilter_RadioVideoLoss };

	private final DVRLiveActivity activity;
	private final int channelNum;
	/** The recorded range, in seconds. */
	private final long rangeStart, rangeEnd;
	/**
	 * Picks start at channel 1 and the whole recorded range, and they persist between showDialog
	 * calls on the same instance.
	 */
	private int channel = 1;
	private long startTime, endTime;
	private EventFilterCondition condition;
	private IEventFilterActionListener listener;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	private Button channelBtn, startBtn, endBtn;

	public EventFilterDialog(DVRLiveActivity activity, DVRHttpCmder cmder, long start, long end)
	{
		this.activity = activity;
		channelNum = cmder.getLoginInfo().getChannelNum();
		rangeStart = startTime = start;
		rangeEnd = endTime = end;
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** The condition applied last, shown when the dialog opens; null: none. */
	public void setCondition(EventFilterCondition condition)
	{
		this.condition = condition;
	}

	public void setListener(IEventFilterActionListener listener)
	{
		this.listener = listener;
	}

	public void showDialog()
	{
		View view = LayoutInflater.from(activity).inflate(R.layout.event_filter, null);
		final CheckBox byChannel = (CheckBox) view.findViewById(R.id.EventFilter_ChannelCheck);
		final CheckBox byTime = (CheckBox) view.findViewById(R.id.EventFilter_TimeCheck);
		final CheckBox byType = (CheckBox) view.findViewById(R.id.EventFilter_TypeCheck);
		final RadioGroup types = (RadioGroup) view.findViewById(R.id.EventFilter_TypeRadio);
		channelBtn = (Button) view.findViewById(R.id.EventFilter_CHBtn);
		startBtn = (Button) view.findViewById(R.id.EventFilter_StartTime);
		endBtn = (Button) view.findViewById(R.id.EventFilter_EndTime);
		// Only the parts that were on replace the current picks, so an off part keeps channel 1
		// and the full range; a type code not in TYPES leaves no radio button checked.
		if (condition != null)
		{
			byChannel.setChecked(condition.getChannel() > 0);
			byTime.setChecked(condition.getEndTime() > 0);
			byType.setChecked(condition.getType() != 0);
			if (condition.getChannel() > 0)
				channel = condition.getChannel();
			if (condition.getEndTime() > 0)
			{
				startTime = condition.getStartTime();
				endTime = condition.getEndTime();
			}
			for (int i = 0; i < TYPES.length; i++)
				if (TYPES[i] == condition.getType())
					types.check(TYPE_IDS[i]);
		}
		showChoices();
		channelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickChannel();
			}
		});
		startBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickTime(true);
			}
		});
		endBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pickTime(false);
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.Btn_Filter);
		builder.setView(view);
		builder.setPositiveButton(R.string.Btn_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Type stays 0 when the type box is off or no radio button is checked, since
				// getCheckedRadioButtonId then gives -1 and matches no id.
				char type = 0;
				for (int i = 0; i < TYPES.length; i++)
					if (byType.isChecked() && TYPE_IDS[i] == types.getCheckedRadioButtonId())
						type = TYPES[i];
				// Unchecked parts are sent as 0, the same convention the restore block reads; for
				// example, time off gives start 0 and end 0.
				listener.onClickApply(new EventFilterCondition(byChannel.isChecked() ? channel : 0,
						byTime.isChecked() ? startTime : 0, byTime.isChecked() ? endTime : 0, type));
			}
		});
		builder.setNegativeButton(R.string.Btn_Cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				listener.onClickCancel();
			}
		});
		builder.show();
	}

	private void showChoices()
	{
		channelBtn.setText("CH " + channel);
		// Seconds become milliseconds for the formatter, so 86400 shows as 1970/01/02 00:00:00 in
		// UTC.
		startBtn.setText(format.format(startTime * 1000));
		endBtn.setText(format.format(endTime * 1000));
	}

	private void pickChannel()
	{
		String[] names = new String[channelNum];
		// Names run from CH 1 to CH channelNum, while list positions start at 0, hence channel - 1
		// when checking and position + 1 when storing.
		for (int i = 0; i < channelNum; i++)
			names[i] = "CH " + (i + 1);
		ListView list = (ListView) LayoutInflater.from(activity).inflate(R.layout.event_filter_ch_selector, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names));
		list.setItemChecked(channel - 1, true);
		final AlertDialog dialog = new AlertDialog.Builder(activity).setView(list).show();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				channel = position + 1;
				showChoices();
				dialog.dismiss();
			}
		});
	}

	/** Picks the start or end of the time range, to the minute, within the recorded range. */
	private void pickTime(final boolean bStart)
	{
		View view = LayoutInflater.from(activity).inflate(R.layout.event_filter_time_selector, null);
		final DatePicker date = (DatePicker) view.findViewById(R.id.EventFilter_date);
		final TimePicker time = (TimePicker) view.findViewById(R.id.EventFilter_time);
		// UTC here matches the button format, so the pickers open at the same wall time the button
		// shows.
		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis((bStart ? startTime : endTime) * 1000);
		date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		time.setIs24HourView(true);
		time.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		time.setMinute(calendar.get(Calendar.MINUTE));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(bStart ? R.string.Btn_Start : R.string.Btn_End);
		builder.setView(view);
		builder.setPositiveButton(R.string.Btn_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Seconds are set to 0, and milliseconds are already 0 from the whole-second
				// setTimeInMillis, so the result is exact to the minute.
				calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute(), 0);
				// The pick is clamped to the recorded range: with a range of 1000 to 5000, a pick
				// of 6000 becomes 5000 and a pick of 500 becomes 1000.
				long picked = Math.min(Math.max(calendar.getTimeInMillis() / 1000, rangeStart), rangeEnd);
				if (bStart)
					startTime = picked;
				else
					endTime = picked;
				showChoices();
			}
		});
		// Cancel leaves the current pick and the buttons unchanged.
		builder.setNegativeButton(R.string.Btn_Cancel, null);
		builder.show();
	}
}
