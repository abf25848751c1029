/*
 * Keeps one process-wide table of error texts, filled once from string resources by initMsgs and
 * then looked up by ErrorEnum ordinal through getErrorMsg; initMsgs must run before any lookup, or
 * the entries are still null.
 */
package com.jalsaria.constants;

import android.content.Context;

import com.jalsaria.droidguard.ui.R;

/**
 * Error messages by ErrorEnum ordinal, read from the Text_err_msg_* strings by initMsgs.
 */
public class ErrorDefine
{
	private static final int[] MSG_IDS = { R.string.Text_err_msg_1, R.string.Text_err_msg_2, R.string.Text_err_msg_3,
			R.string.Text_err_msg_4, R.string.Text_err_msg_5, R.string.Text_err_msg_6, R.string.Text_err_msg_7,
			R.string.Text_err_msg_8, R.string.Text_err_msg_9, R.string.Text_err_msg_10, R.string.Text_err_msg_11,
			R.string.Text_err_msg_12, R.string.Text_err_msg_13, R.string.Text_err_msg_14 };
	private static ErrorDefine instance = null;
	private String[] msgs = new String[MSG_IDS.length];

	public static synchronized ErrorDefine getInstance()
	{
		if (instance == null)
			instance = new ErrorDefine();
		return instance;
	}

	public void initMsgs(Context context)
	{
		for (int i = 0; i < MSG_IDS.length; i++)
			msgs[i] = context.getResources().getString(MSG_IDS[i]);
	}

	/**
	 * Codes outside the table get the message of ERROR_UNKNOWN.
	 */
	public String getErrorMsg(int errCode)
	{
		// Ordinal N reads slot N-1, so ERROR_AUTH_FAILED (2) gives the text of Text_err_msg_2;
		// ERROR_SUCCESS (0) and any code above 14 fall back to ERROR_UNKNOWN (14), slot 13.
		if (errCode < 1 || errCode > msgs.length)
			errCode = ErrorEnum.ERROR_UNKNOWN.ordinal();
		return msgs[errCode - 1];
	}
}
