package com.jalsaria.model;

/**
 * One recorded event of a DVR.
 */
public class EventInfo
{
	public char getType()
	{
		return 'M';
	}

	public int getCH()
	{
		return 1;
	}

	public String getDisplayDate()
	{
		return "";
	}
}
