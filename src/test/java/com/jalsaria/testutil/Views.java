package com.jalsaria.testutil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Finds views the way a user sees them: by their text.
 */
public final class Views
{
	private Views()
	{
	}

	/** The first TextView (or Button) under root that shows exactly this text. */
	public static TextView withText(View root, CharSequence text)
	{
		if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				TextView found = withText(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
