/*
 * Lets the user pick a playback moment inside a fixed time range and hands the chosen moment, in
 * seconds, to the live activity. The constructor turns the range from seconds into milliseconds
 * and primes a UTC calendar at the range end. showPBSelector builds a dialog whose date picker and
 * three time pickers start from that calendar. The OK handler writes the pickers back into the
 * same calendar, checks the result against the range, and either reports it or shows an
 * out-of-range message.
 */
package com.jalsaria.droidguard.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.droidguard.component.TimePickerItem;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("InflateParams")
public class PlaybackController
{
	private DVRLiveActivity				dvrActivity		= null;
	private LayoutInflater				inflater		= null;
	private View						mainView		= null;
	private TimePickerItem				hourPicker		= null;
	private TimePickerItem				minPicker		= null;
	private TimePickerItem				secondPicker	= null;
	private TextView					startTimeText	= null;
	private TextView					endTimeText		= null;
	private DatePicker					datePicker		= null;
	/**
	 * Range ends in milliseconds; the constructor multiplies the second values it receives by
	 * 1000.
	 */
	private long						startTime		= 0l;
	private long						endTime			= 0l;
	private Date						startDate		= null;
	private Date						endDate			= null;
	/**
	 * Shared by the dialog and the OK handler: it seeds the pickers and after OK keeps the last
	 * chosen fields, so the next showPBSelector opens on that choice rather than on the range end.
	 */
	private Calendar					calendar		= null;
	/**
	 * Set to UTC in the constructor so the range labels show the same clock as the pickers.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat			labelFormat	= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Does nothing: the date is read from the picker only when OK is pressed.
	 */
	private DatePicker.OnDateChangedListener	onDateChangedListener	= new DatePicker.OnDateChangedListener()
															{

																@Override
																public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
																{
																}
	};
	private DialogInterface.OnClickListener	onClickOK		= new DialogInterface.OnClickListener()
															{
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	// The picker fields are filled by showPBSelector, so
																	// this handler works only on a dialog that method
																	// built.
																	int year = datePicker.getYear();
																	int month = datePicker.getMonth();
																	int day = datePicker.getDayOfMonth();
																	int hour = hourPicker.getValue();
																	int min = minPicker.getValue();
																	int second = secondPicker.getValue();
																	// DatePicker and Calendar both count months from
																	// zero, so month passes through unchanged; set
																	// leaves milliseconds alone, and since the calendar
																	// was seeded from a whole second they stay 0.
																	calendar.set(year, month, day, hour, min, second);
																	Date selectedDate = calendar.getTime();
																	long selectedTime = selectedDate.getTime();
																	// Both ends are inclusive: with start 100 and end
																	// 200 seconds, a pick of 150 s gives 150000 ms,
																	// inside 100000..200000, so onSelectPBTime(150) is
																	// called; a pick of 201 s shows the error dialog.
																	if (selectedTime >= startTime && selectedTime <= endTime)
																	{
																		dvrActivity.onSelectPBTime(selectedTime / 1000l);
																	}
																	else
																	{
																		showChooseErrorTimeDialog();
																	}
																}
															};
															
	public PlaybackController(DVRLiveActivity activity, long start, long end)
	{
		dvrActivity = activity;
		startTime = start * 1000l;
		endTime = end * 1000l;
		startDate = new Date(startTime);
		endDate = new Date(endTime);
		// Seeding at the range end makes the pickers open on the last moment that can be played.
		calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(endDate);
		labelFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public void showPBSelector()
	{
		inflater = LayoutInflater.from(dvrActivity);
		mainView = inflater.inflate(R.layout.select_pbtime, null);
		datePicker = (DatePicker) mainView.findViewById(R.id.datePicker);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), onDateChangedListener);
		// Below API 11 the call is skipped; if the method is missing or fails, the exception is
		// ignored and the picker keeps its default look.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// hide the calendar view through reflection where the API offers it
			try
			{
				Method m = datePicker.getClass().getMethod("setCalendarViewShown", Boolean.TYPE);
				m.invoke(datePicker, false);
			}
			catch (Exception e)
			{
			}
		}
		startTimeText = (TextView) mainView.findViewById(R.id.start_time);
		endTimeText = (TextView) mainView.findViewById(R.id.end_time);
		startTimeText.setText(labelFormat.format(startDate));
		endTimeText.setText(labelFormat.format(endDate));
		hourPicker = (TimePickerItem) inflater.inflate(R.layout.time_picker_item, null);
		minPicker = (TimePickerItem) inflater.inflate(R.layout.time_picker_item, null);
		secondPicker = (TimePickerItem) inflater.inflate(R.layout.time_picker_item, null);
		LinearLayout timeItemLayout = (LinearLayout) mainView.findViewById(R.id.timeItemLayout);
		TextView colonText = new TextView(dvrActivity);
		colonText.setText(" : ");
		TextView colonText2 = new TextView(dvrActivity);
		colonText2.setText(" : ");
		timeItemLayout.addView(hourPicker);
		timeItemLayout.addView(colonText);
		timeItemLayout.addView(minPicker);
		timeItemLayout.addView(colonText2);
		timeItemLayout.addView(secondPicker);
		// Limits of 24, 60 and 60 match hours, minutes and seconds; starting values come from the
		// UTC calendar.
		hourPicker.setLimit(24);
		minPicker.setLimit(60);
		secondPicker.setLimit(60);
		hourPicker.setCurrentValue(calendar.get(Calendar.HOUR_OF_DAY));
		minPicker.setCurrentValue(calendar.get(Calendar.MINUTE));
		secondPicker.setCurrentValue(calendar.get(Calendar.SECOND));
		AlertDialog.Builder builder = new AlertDialog.Builder(dvrActivity);
		builder.setTitle(dvrActivity.getResources().getString(R.string.Text_Select_PB_Time));
		builder.setView(mainView);
		builder.setPositiveButton(dvrActivity.getResources().getText(R.string.Btn_OK), onClickOK);
		// Cancel has no listener, so dismissing leaves the calendar as it was.
		builder.setNegativeButton(dvrActivity.getResources().getText(R.string.Btn_Cancel), null);
		builder.show();
	}
	
	/**
	 * Only informs; the selector must be opened again for a new choice.
	 */
	private void showChooseErrorTimeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(dvrActivity);
		builder.setMessage(dvrActivity.getResources().getString(R.string.Text_Out_Range));
		builder.setPositiveButton(dvrActivity.getResources().getString(R.string.Btn_OK), null);
		builder.show();
	}
}
