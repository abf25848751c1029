package com.jalsaria.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A waiting indicator without a frame, shown while a request is in flight.
 */
public class TransparentLoadingDialog extends Dialog
{
	public TransparentLoadingDialog(Context context)
	{
		super(context);
	}
}
