package com.jalsaria.droidguard.ui;

import android.app.Activity;

/**
 * Shows and edits a DVR's configuration menus.
 */
public class DVRMenuConfigActivity extends Activity
{
}
