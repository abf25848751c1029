/*
 * Lets the user change the username and password of a bookmark passed in under the
 * serializeBookmark extra, with its address and port shown but locked. OK writes the edited fields
 * into the bookmark and returns it under the same key with result FINISH_OK; Cancel returns
 * FINISH_CANCEL with no data.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

public class QuickConnectEditActivity extends Activity
	{

		/**
		 * FINISH_CANCEL equals Activity.RESULT_CANCELED (0), the code a back press also yields,
		 * while FINISH_OK is 1 rather than RESULT_OK (-1), so callers must compare against
		 * FINISH_OK.
		 */
		public static final int	FINISH_CANCEL	= 0;
		public static final int	FINISH_OK		= 1;

		private EditText		editorAddress;
		private EditText		editorPort;
		private EditText		editorUsername;
		private EditText		editorPassword;
		private BookmarkData	bookmarkData;

		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				// Keeps the screen on while this editor is visible.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				setContentView(R.layout.quick_connect_bm_editor);
				initContent();
			}

		private void initContent()
			{
				editorAddress = (EditText) findViewById(R.id.qc_address);
				editorPort = (EditText) findViewById(R.id.qc_port);
				editorUsername = (EditText) findViewById(R.id.qc_user);
				editorPassword = (EditText) findViewById(R.id.qc_pwd);
				Intent i = getIntent();
				Bundle b = i.getExtras();//获取bundle
				if (b != null)
					{
						// Without a bookmark the fields stay empty and editable; with one, its
						// name becomes the title.
						bookmarkData = (BookmarkData) b.getSerializable("serializeBookmark");
						if (bookmarkData != null)
							{
								setTitle(bookmarkData.getName());
								editorAddress.setText(bookmarkData.getAddress());
								editorPort.setText(Integer.toString(bookmarkData.getPort()));
								// Address and port become read-only here; only the account fields
								// can change.
								editorAddress.setEnabled(false);
								editorPort.setEnabled(false);
								editorUsername.setText(bookmarkData.getUsername());
								editorPassword.setText(bookmarkData.getPassword());
							}
					}
			}

		@Override
		protected void onStart()
			{
				super.onStart();
				DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", 8);
			}

		protected void onRestart()
			{
				super.onRestart();
				DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()", 8);
			}

		@Override
		protected void onResume()
			{
				super.onResume();
				DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", 8);
			}

		@Override
		protected void onPause()
			{
				super.onPause();
				DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", 8);
			}

		@Override
		protected void onStop()
			{
				super.onStop();
				DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", 8);
			}

		@Override
		protected void onDestroy()
			{
				super.onDestroy();
				DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", 8);
			}

		/**
		 * Public with a View parameter, the signature an android:onClick handler needs.
		 */
		public void onClickCancel(View view)
			{
				setResult(FINISH_CANCEL);
				finish();
			}

		public void onClickOK(View view)
			{
				Intent data = new Intent();
				// Writes into the bookmark read in initContent; the caller receives it in a new
				// Bundle under the same key.
				bookmarkData.setUsername(editorUsername.getText().toString());
				bookmarkData.setPassword(editorPassword.getText().toString());
				Bundle b = new Bundle();
				b.putSerializable("serializeBookmark", bookmarkData);
				data.putExtras(b);
				setResult(FINISH_OK, data);
				finish();
			}

	}
