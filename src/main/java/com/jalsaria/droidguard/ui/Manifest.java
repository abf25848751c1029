/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.jalsaria.droidguard.ui;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.jalsaria.droidguard.ui.permission.C2D_MESSAGE";
	}
}
