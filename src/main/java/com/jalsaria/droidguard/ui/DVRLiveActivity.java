/*
 * Shows live video from a DVR/NVR and logs in with the bookmark from the launching intent. From
 * there the user can move between live view, recorded playback and event playback, drive a dome
 * camera, take snapshots, toggle audio and dual stream, and record to external storage. Requests
 * go out through DVRHttpCmder and DVRStreamer, which call back into the interface methods here.
 * Most of those callbacks do no UI work themselves: they post a HANDLER_* code to DVRUIHandler,
 * which calls the matching onGet...Message method on the main thread. Login has to succeed before
 * channelViewController and the dome listeners exist, and the streamer is built only when
 * HANDLER_INIT_PAGE_CONTENTS is handled. The status field and httpCmder.isOnPlayback() decide
 * which toolbar buttons show, and logout or a server disconnect ends the session before finish().
 */
package com.jalsaria.droidguard.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.droidguard.interfaces.ScreenSaveReceiver;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.DVRStreamer;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.utils.interfaces.IEventListListener;
import com.jalsaria.utils.interfaces.ISDFullCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the login, stream, event-list, screen, SD-full and channel-view callback interfaces,
 * so the helper objects report results straight back to this activity.
 */
public class DVRLiveActivity extends Activity implements IDVRLoginCallback,
		DVRStreamer.IDVRStreamListener, IEventListListener,
		ScreenSaveReceiver.IScreenSaveListener, ISDFullCallback,
		IChannelViewListener {

	/**
	 * True when the launching intent carried an address extra. It sends the playback-range result
	 * to runNotificationPbTime instead of the selector, and it is cleared once that attempt ends
	 * or no range is found.
	 */
	private boolean bInNotificationMode = false;
	private boolean bClickMenuHelp = false;
	private boolean bClickMenuConfig = false;
	/**
	 * Set when a record start and stop fall within 1500 ms. While it is true recordBtnOnClick
	 * ignores clicks, and only the OK button of the too-short dialog clears it again.
	 */
	private boolean bIsRecordClickTooQuick = false;
	/**
	 * True from a successful login callback until logout starts, and also after an ERROR_BRANDID
	 * login failure. It gates the back-key logout, orientation handling and the logout in onStop.
	 */
	private boolean bLogined = false;

	/**
	 * Login result from the CloudInfo extra. When it is non-null, login skips the HTTP login and
	 * the streamer goes through NAT instead of a direct start.
	 */
	private String cloudLoginInfo = null;
	private String sessionInfo = null;

	/**
	 * Message codes for DVRUIHandler; they are public so other classes holding getHandler() can
	 * post them too.
	 */
	public static final int HANDLER_OPERATION_FAILED = -1;
	public static final int HANDLER_LOGIN_SUCCESS = 0;
	public static final int HANDLER_LOGIN_FAILED = 1;
	public static final int HANDLER_LOGOUT_FINISH = 2;
	public static final int HANDLER_SET_AUDIO_SUCCESS = 3;
	public static final int HANDLER_SET_AUDIO_FAILED = 4;
	public static final int HANDLER_INIT_PAGE_CONTENTS = 5;
	public static final int HANDLER_RESET_VIEWS = 6;
	public static final int HANDLER_UPDATE_INFO = 7;
	public static final int HANDLER_SET_DUALSTREAM_FAILED = 8;
	public static final int HANDLER_SET_DUALSTREAM_SUCCESS = 9;
	public static final int HANDLER_GET_PBTIME_SUCCESS = 10;
	public static final int HANDLER_GET_PBTIME_FAILED = 11;
	public static final int HANDLER_START_PB_SUCCESS = 12;
	public static final int HANDLER_STOP_PB_SUCCESS = 14;
	public static final int HANDLER_GET_EVENTLIST_SUCCESS = 16;
	public static final int HANDLER_NO_EVENT_ITEM = 17;
	public static final int HANDLER_UPDATE_EVENTLIST = 18;
	public static final int HANDLER_CLOSE_LOADING = 19;
	public static final int HANDLER_START_EVENT = 20;
	public static final int HANDLER_STOP_EVENT = 21;
	public static final int HANDLER_GET_PBACTION_RESULT = 22;
	public static final int HANDLER_GET_END_FRAME = 23;
	public static final int HANDLER_GET_RELAYOUT_STATUS = 24;
	public static final int HANDLER_GET_RELAYOUT_FAILED = 25;
	public static final int HANDLER_GET_DISCONNECT = 26;
	public static final int HANDLER_GET_MENUCONFIG = 27;
	public static final int HANDLER_SET_MENUCONFIG = 28;
	public static final int HANDLER_SHOW_RECORD_STOP_DIALOG = 29;
	public static final int HANDLER_NAT_CONNECT_FAIL = 30;
	public static final int HANDLER_NAT_CONNECT_SUCCESS = 31;

	/**
	 * Values for status, which records whether the activity is showing live, playback or event
	 * video.
	 */
	private static final int STATUS_LIVE = 0;
	private static final int STATUS_PB = 1;
	private static final int STATUS_EVENT = 2;

	private DVRStreamer streamer;
	private DVRHttpCmder httpCmder;
	private MyApp appSetting;
	private Handler handler;
	private BookmarkData bookmarkData;

	private DVRPlayerController channelViewController = null;

	private ProgressDialog loadingDialog;

	private HorizontalScrollView toolbar;
	private ImageButton pbBtn, liveBtn, eventBtn, domeBtn, snapshotBtn,
			pauseBtn, infoBtn, dualstreamBtn, audioBtn, relayoutBtn,
			recordBtn;
	private TextView infoText, resolutionText, statusText;
	private LinearLayout domePanel;
	private ImageButton domeUpBtn, domeDownBtn, domeLeftBtn, domeRightBtn,
			domeZoomInBtn, domeZoomOutBtn;

	private LinearLayout presetPanel;
	private ArrayList<Button> presetBtns = new ArrayList<Button>();
	/**
	 * Layout IDs of the ten preset buttons. Their order fixes the preset number: the button at
	 * index i sends preset i + 1.
	 */
	private final int[] presetBtnIDs = { R.id.dvr_preset_1, R.id.dvr_preset_2,
			R.id.dvr_preset_3, R.id.dvr_preset_4, R.id.dvr_preset_5,
			R.id.dvr_preset_6, R.id.dvr_preset_7, R.id.dvr_preset_8,
			R.id.dvr_preset_9, R.id.dvr_preset_10, };

	private ScreenSaveReceiver screenSaveReceiver = null;
	/**
	 * Listens for the system-dialog close broadcast and, when its reason extra is homekey, records
	 * in the app setting that Home was pressed from this activity.
	 */
	private BroadcastReceiver homeAreaPressReceiver = new BroadcastReceiver() {
		final String SYSTEM_DIALOG_REASON = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON);
				if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY))
					appSetting.setPressHomeByActivity(true);
			}
		}
	};

	/**
	 * Whether logout shows a waiting dialog. It is turned off for the logout from onStop and
	 * before finish() in the exit alert.
	 */
	private boolean bShowLogoutLoading = true;
	/**
	 * Set in onStop and cleared in onStart; login callbacks that arrive while it is set are
	 * dropped.
	 */
	private boolean bStopped = false;
	/**
	 * Freeze state of the picture. While it is true, audio toggling is ignored and the record
	 * button only shows a toast.
	 */
	private boolean bPaused = false;
	boolean bAudioOn = false;
	boolean bDualStreamOn = false;

	private int status = STATUS_LIVE;

	/**
	 * Both timers are scheduled in onGetInitPageContentMessage and cancelled in logout and
	 * onDestroy. A cancelled Timer throws if it is scheduled again, so they can be scheduled only
	 * once per activity instance.
	 */
	private Timer timerForInfo = new Timer();
	private Timer timerForGetCameraInfo = new Timer();

	// notification part
	private String channelForNotify;
	/**
	 * Notification extras ch and time, plus the recorded range returned for them;
	 * runNotificationPbTime checks the time against that range.
	 */
	private String pbTimeForNotify;
	private long pbStartTimeForNotify;
	private long pbEndTimeForNotify;

	// Event part
	private EventSelectController eventController;

	// Playback part
	private PlaybackController pbController;
	/**
	 * True when the pending playback action is play or pause, so the next speed result swaps the
	 * play and pause buttons. Fast actions set it false, so only the speed text changes.
	 */
	private boolean bPausePlayChange = false;
	private LinearLayout pbPanel;
	private ImageButton pbPanelPauseBtn, pbPanelPlayBtn;
	private TextView pbSpeedText;
	/**
	 * Speed label from the last playback action result, such as "1X", held until the handler shows
	 * it.
	 */
	private String currentPBSpeed;

	// Record part
	private long recordStartTime;
	/**
	 * Click times in ms for record start and stop; their difference decides whether the click pair
	 * counts as too quick.
	 */
	private long recordStopTime;
	private String recordFileName;

	// Relayout part
	private DVRRelayoutController relayoutController;
	/**
	 * Set when the user acknowledges a server disconnect. Logout then only stops the streamer and
	 * skips httpCmder.logout().
	 */
	private boolean isDisconnectedByServer = false;
	DVRMenuConfigActivity menuConfigActivity = null;

	// preset numbers start from 1
	private View.OnClickListener onClickPreset = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = presetBtns.indexOf(v) + 1;
			channelViewController.goPreset(index);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on while video is being watched.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		appSetting = GlobalSetting.getInstance().getAppSetting();
		IntentFilter screenOffFilter = new IntentFilter(
				Intent.ACTION_SCREEN_OFF);
		screenOffFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenSaveReceiver = new ScreenSaveReceiver();
		screenSaveReceiver.setListener(this);
		// This receiver lets onScreenOff disconnect the session when the screen turns off; onStop
		// unregisters it.
		registerReceiver(screenSaveReceiver, screenOffFilter);

		// requestWindowFeature must run before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dvrplayer);
		initUI();
		// Orientation stays locked to portrait until login; initChannelViews then switches to the
		// sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The handler holds the activity only through a weak reference, so queued messages do not
		// keep a finished activity alive.
		handler = new DVRUIHandler(this);

		Intent intent = getIntent();
		cloudLoginInfo = intent.getStringExtra("CloudInfo");
		sessionInfo = intent.getStringExtra("SessionInfo");
		Bundle extras = intent.getExtras();
		// An address extra marks a launch from a notification. initialNotification later reads ch
		// and time from the same extras.
		if (extras.containsKey("address")) {
			bInNotificationMode = true;
			DebugMessage.getInstance()
					.debug("login DVR/NVR from notification.", 256);
		}
		bookmarkData = (BookmarkData) extras.getSerializable("serializeBookmark");
		// The Connecting dialog can be cancelled, and a failure to show it is only logged, so
		// login still starts.
		try {
			loadingDialog = ProgressDialog
					.show(DVRLiveActivity.this, "",
							getResources().getText(R.string.Text_Connecting),
							true, true);
		} catch (Exception e) {
			DebugMessage.getInstance().debug(e.toString(), 16);
		}
		appSetting.setIsConnecting(true);
		// login() creates httpCmder, so every method that touches httpCmder depends on this call
		// having run.
		login();
		IntentFilter intentToReceiveFilter = new IntentFilter(
				"android.intent.action.CLOSE_SYSTEM_DIALOGS");
		registerReceiver(homeAreaPressReceiver, intentToReceiveFilter);
	}

	/**
	 * Binds the toolbar, dome, preset and playback panel views. The dome buttons get their touch
	 * listeners only after login, in initDomeListener.
	 */
	private void initUI() {
		toolbar = (HorizontalScrollView) findViewById(R.id.dvr_toolbar);

		pbBtn = (ImageButton) findViewById(R.id.dvr_playback);
		liveBtn = (ImageButton) findViewById(R.id.dvr_live);
		eventBtn = (ImageButton) findViewById(R.id.dvr_event);
		domeBtn = (ImageButton) findViewById(R.id.dvr_dome);
		snapshotBtn = (ImageButton) findViewById(R.id.dvr_snapshot);
		pauseBtn = (ImageButton) findViewById(R.id.dvr_pause);
		infoBtn = (ImageButton) findViewById(R.id.dvr_info);
		dualstreamBtn = (ImageButton) findViewById(R.id.dvr_dualstream);
		audioBtn = (ImageButton) findViewById(R.id.dvr_audio);
		relayoutBtn = (ImageButton) findViewById(R.id.dvr_relayout);
		recordBtn = (ImageButton) findViewById(R.id.dvr_record);

		domePanel = (LinearLayout) findViewById(R.id.dvr_domePanel);
		infoText = (TextView) findViewById(R.id.dvr_cameraInfo);
		resolutionText = (TextView) findViewById(R.id.dvr_resolution);
		statusText = (TextView) findViewById(R.id.status_show);

		domeUpBtn = (ImageButton) findViewById(R.id.dvr_DomeUp);
		domeDownBtn = (ImageButton) findViewById(R.id.dvr_DomeDown);
		domeLeftBtn = (ImageButton) findViewById(R.id.dvr_DomeLeft);
		domeRightBtn = (ImageButton) findViewById(R.id.dvr_DomeRight);
		domeZoomInBtn = (ImageButton) findViewById(R.id.dvr_DomeZoomIn);
		domeZoomOutBtn = (ImageButton) findViewById(R.id.dvr_DomeZoomOut);
		presetPanel = (LinearLayout) this.findViewById(R.id.dvr_presetLayout);

		// The preset numbers depend on this order.
		for (int i = 0; i < presetBtnIDs.length; i++) {
			Button presetBtn = (Button) findViewById(presetBtnIDs[i]);
			presetBtn.setOnClickListener(onClickPreset);
			presetBtns.add(presetBtn);
		}

		pbPanel = (LinearLayout) findViewById(R.id.pb_ui);
		pbPanelPlayBtn = (ImageButton) findViewById(R.id.pb_play);
		pbPanelPauseBtn = (ImageButton) findViewById(R.id.pb_pause);
		pbSpeedText = (TextView) findViewById(R.id.pb_speed);

		// OEM type 4 swaps the main frame background for a drawable; other types keep the layout
		// default.
		if (appSetting.getOEMType() == 4) {
			View bg = findViewById(R.id.main_frame);
			bg.setBackgroundResource(R.drawable.background);
		}
	}

	/**
	 * One shared touch listener on all six dome buttons sends a command when the button is pressed
	 * and another when it is released.
	 */
	private void initDomeListener() {
		domeUpBtn.setOnTouchListener(domeBtnListener);
		domeDownBtn.setOnTouchListener(domeBtnListener);
		domeLeftBtn.setOnTouchListener(domeBtnListener);
		domeRightBtn.setOnTouchListener(domeBtnListener);
		domeZoomInBtn.setOnTouchListener(domeBtnListener);
		domeZoomOutBtn.setOnTouchListener(domeBtnListener);
	}

	/**
	 * Lets other classes post HANDLER_* codes that run on this activity's main thread.
	 */
	public Handler getHandler() {
		return handler;
	}

	public DVRHttpCmder getCmder() {
		return httpCmder;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onNewIntent()", 8);
	}

	@Override
	protected void onStart() {
		super.onStart();
		bStopped = false;
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onStart()", 8);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onRestart()", 8);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onResume()", 8);
		// When the app setting reports a notification-driven connection, the session is logged out
		// on resume.
		if (appSetting.isConnectWithNotification()) {
			logout();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onPause()", 8);
		// Any recording still running stops whenever the activity pauses.
		doInterruptRecord();
		if (!appSetting.isActivityRunning()) {

		} else if (!bClickMenuConfig) {

		}
		// The menu click flags only last until the next pause.
		bClickMenuConfig = false;
		bClickMenuHelp = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		bStopped = true;
		// Unregisters the receiver once and nulls the field, so a second onStop does not try to
		// unregister it again.
		if (screenSaveReceiver != null) {
			unregisterReceiver(screenSaveReceiver);
			screenSaveReceiver = null;
		}
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onStop()", 8);

		// A logged-in session is logged out without the waiting dialog. logout() clears bLogined,
		// so this branch runs only once per session.
		if (bLogined) {
			bShowLogoutLoading = false;
			logout();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onDestroy()", 8);
		unregisterReceiver(homeAreaPressReceiver);
		// Cancelling here covers sessions that never reached logout; cancelling an already
		// cancelled Timer has no effect.
		timerForInfo.cancel();
		timerForGetCameraInfo.cancel();
		// Clears the cookie store kept at slot 0 when the activity is destroyed.
		GlobalSetting.getInstance().setCookieStore(0, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;
		System.out.println(keyCode);
		// Back is consumed while logged in: it shows a warning during a recording and otherwise
		// logs out, and the activity finishes when the logout message arrives. When not logged in,
		// back gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && bLogined) {
			if (channelViewController.isRecordingNow()){
				showRecordingDialog();
			} else {
				System.out.println("KEYCODE_BACK");
				logout();
			}
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dvrplayer_menu, menu);
		// Drops the configuration item when the app setting is missing or does not support menu
		// configuration.
		if (appSetting == null || appSetting.isSupportMenuConfig() == false)
			menu.removeItem(R.menu.dvr_config);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.menu.dvr_config:
			onClickMenuConfiguration();
			break;
		case R.menu.dvr_help:
			onClickMenuHelp();
			break;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Decides the layout from the display width and height rather than from newConfig; a
		// square display counts as portrait.
		boolean isPortrait = checkIfPortrait();
		if (isPortrait == true)
			setPortraitviewStatus();
		else
			setLandscapeViewStatus();
	}

	/**
	 * Landscape is full-screen video: the toolbar, dome panel and playback panel hide. Info text
	 * is turned off through onClickInfo so the playback panel margin is reversed with it. Before
	 * login nothing changes.
	 */
	private void setLandscapeViewStatus() {
		if (bLogined) {
			toolbar.setVisibility(View.GONE);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

			getWindow().setAttributes(attrs);
			channelViewController.setPortrait(false);
			if (domePanel.getVisibility() == View.VISIBLE)
				domePanel.setVisibility(View.GONE);
			if (infoText.getVisibility() == View.VISIBLE) {
				onClickInfo(null);
			}
			if (pbPanel.getVisibility() == View.VISIBLE) {
				pbPanel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings back the toolbar and leaves full screen; the playback panel reappears only while
	 * httpCmder reports playback.
	 */
	private void setPortraitviewStatus() {
		if (bLogined) {
			toolbar.setVisibility(View.VISIBLE);
			
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			channelViewController.setPortrait(true);
			if (httpCmder.isOnPlayback()) {
				pbPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onClickDisconnect(View view) {
		try {
			// Logging out is refused during a recording and a warning shows instead. Exceptions
			// are swallowed, including the null controller before login.
			if (channelViewController.isRecordingNow()) {
				showRecordingDialog();
			} else {
			logout();
			}
		} catch (Exception e) {
		}
	}

	public void onClickSnapshot(View view) {
		channelViewController.doSnapshot();
	}

	/**
	 * Swaps between the preset panel and the dome panel, so only one of them shows at a time.
	 */
	public void onClickPresetBtn(View view) {
		if (presetPanel.getVisibility() == View.VISIBLE) {
			presetPanel.setVisibility(View.GONE);
			domePanel.setVisibility(View.VISIBLE); // back to the dome panel
		} else {
			presetPanel.setVisibility(View.VISIBLE);
			domePanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Closing hides both panels, so the dome button also closes the preset panel; opening always
	 * shows the dome panel first.
	 */
	public void onClickDome(View view) {
		if (domePanel.getVisibility() == View.VISIBLE
				|| presetPanel.getVisibility() == View.VISIBLE) {
			domePanel.setVisibility(View.GONE);
			presetPanel.setVisibility(View.GONE);
		} else {
			domePanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the freeze on the current view. Stream audio pauses and resumes with the picture
	 * when it is on, and any active recording stops on either change.
	 */
	public void onClickPause(View view) {
		bPaused = !bPaused;
		channelViewController.doPause(bPaused);
		if (bPaused) {
			if (bAudioOn)
				streamer.pauseAudio(true);
			pauseBtn.setImageResource(R.drawable.freeze_on);
		} else {
			if (bAudioOn)
				streamer.pauseAudio(false);
			pauseBtn.setImageResource(R.drawable.freeze_off);
		}
		if (channelViewController.isRecord()) {
			doInterruptRecord();
		}
	}

	/**
	 * Shows or hides the FPS and resolution text and moves the playback panel by a eighteenth of
	 * the screen height. Example: a 1920 px tall display adds 1920 / 18 = 106 px to bottomMargin
	 * when showing and removes 106 when hiding. The calls balance only while the height is
	 * unchanged between them.
	 */
	public void onClickInfo(View view) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int diffBottomMargin = height / 18;
		if (infoText.getVisibility() == View.VISIBLE) {
			infoText.setVisibility(View.GONE);
			resolutionText.setVisibility(View.GONE);
			diffBottomMargin *= -1;
		} else {
			infoText.setVisibility(View.VISIBLE);
			resolutionText.setVisibility(View.VISIBLE);
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pbPanel
				.getLayoutParams();
		params.bottomMargin += diffBottomMargin;
		pbPanel.setLayoutParams(params);
	}

	public void onClickAudio(View view) {
		// Ignored while paused. bAudioOn flips before the device answers: onSetAudioSuccess
		// applies it, and onSetAudioFailed flips it back. A running recording stops first.
		if (!bPaused) {
			bAudioOn = !bAudioOn;
			httpCmder.setAudioEnable(bAudioOn);
			if (channelViewController.isRecord()) {
				doInterruptRecord();
			}
			channelViewController.setAudioStatus(bAudioOn);
		}
	}

	public void onSetAudioSuccess() {
		handler.sendEmptyMessage(HANDLER_SET_AUDIO_SUCCESS);
	}

	/**
	 * Runs on the handler. It routes audio to the current channel and resumes it, or pauses it, to
	 * match bAudioOn.
	 */
	private void onGetSetAudioSuccessMessage() {
		if (bAudioOn) {
			audioBtn.setImageResource(R.drawable.audio_on);
			setAudioChannel();
			streamer.pauseAudio(false);
		} else {
			audioBtn.setImageResource(R.drawable.audio_off);
			streamer.pauseAudio(true);
		}
	}

	/**
	 * Undoes the toggle from onClickAudio and reports a generic non-success error.
	 */
	public void onSetAudioFailed(int errCode) {
		bAudioOn = !bAudioOn;
		Message msg = new Message();
		msg.what = HANDLER_SET_AUDIO_FAILED;
		msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
		handler.sendMessage(msg);
	}

	public void onClickDualStream(View view) {
		// Devices that can switch stream type get the stream channel sent again, with bandwidth 1
		// in single view and 0 otherwise. Other devices flip bDualStreamOn and wait for the
		// success or failed callback.
		if (httpCmder.getLoginInfo().isSupportSwitchStreamType()) {
			httpCmder.setIsOnMainStreamStatus();
			httpCmder.setStreamChannel(channelViewController.getCurrentChannel(),
					channelViewController.isSingleView());
			if (channelViewController.isSingleView())
				httpCmder.setBandWidth(1);
			else
				httpCmder.setBandWidth(0);
		} else {
			bDualStreamOn = !bDualStreamOn;
			httpCmder.setDualStream(bDualStreamOn);
		}
	}

	public void onSetDualStreamSuccess() {
		handler.sendEmptyMessage(HANDLER_SET_DUALSTREAM_SUCCESS);
	}

	/**
	 * With dual stream on, the playback and event buttons hide. When it is off they return only in
	 * multi-view, since single view hides them anyway.
	 */
	private void onGetSetDualStreamSuccessMessage() {
		if (bDualStreamOn) {
			dualstreamBtn.setImageResource(R.drawable.dualstream_on);
			pbBtn.setVisibility(View.GONE);
			eventBtn.setVisibility(View.GONE);
		} else {
			dualstreamBtn.setImageResource(R.drawable.dualstream_off);
			if (!channelViewController.isSingleView()) {
				pbBtn.setVisibility(View.VISIBLE);
				eventBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Undoes the toggle from onClickDualStream and passes errCode on for the message text.
	 */
	public void onSetDualStreamFailed(int errCode) {
		bDualStreamOn = !bDualStreamOn;
		Message msg = new Message();
		msg.what = HANDLER_SET_DUALSTREAM_FAILED;
		msg.arg1 = errCode;
		handler.sendMessage(msg);
	}

	/**
	 * A fresh command helper for each login. A direct login starts the HTTP login with the
	 * bookmark; a cloud login already holds its result, so this activity is registered as callback
	 * and that result is processed directly.
	 */
	private void login() {
		httpCmder = new DVRHttpCmder(0);
		httpCmder.setApp(appSetting);
		if (cloudLoginInfo == null)
			httpCmder.startDVRLogin(bookmarkData, this);
		else {
			httpCmder.setCallback(bookmarkData, this);
			httpCmder.dealWithLoginResult(cloudLoginInfo);
		}
	}

	private void logout() {
		// bLogined is cleared first so a later back key or onStop does not log out again. The
		// streamer may still be null if the page contents were never initialised, hence the
		// checks.
		appSetting.setIsConnecting(true);
		bLogined = false;
		try {
			timerForInfo.cancel();
			timerForGetCameraInfo.cancel();
			if (!isDisconnectedByServer) {
				if (bShowLogoutLoading) {
					loadingDialog = ProgressDialog
							.show(DVRLiveActivity.this,
									"",
									getResources().getText(
											R.string.Text_Waiting_For_Logout),
									true, true);
				}
				if (streamer != null) {
					streamer.stopStreamer();
				}
				// Only a session not ended by the server sends the HTTP logout. Its success or
				// failure callback posts HANDLER_LOGOUT_FINISH, which finishes the activity.
				httpCmder.logout();
			} else {
				if (streamer != null) {
					streamer.stopStreamer();
				}
			}
		} catch (Exception e) {
			DebugMessage.getInstance().debug(e.toString(), 16);
		}
	}

	/**
	 * Finishes the activity on OK and is used for login failures. Clearing bShowLogoutLoading
	 * keeps a later onStop logout, which happens when ERROR_BRANDID set bLogined, from showing a
	 * dialog.
	 */
	private void ShowExitAlertDialog(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(getResources().getString(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bShowLogoutLoading = false;
						finish();
					}
				});

		builder.show();
	}
	/**
	 * OK only dismisses; a failure to show the dialog is logged.
	 */
	private void ShowAlertDialog(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(getResources().getString(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		try{
		builder.show();
		}
		catch (Exception e)
		{
			DebugMessage.getInstance().debug(e.toString(), 16);
		}
	}

	public void onLoginSuccess() {
		// Ignored while stopped, so no channel views are built for a hidden activity.
		if (!bStopped) {
			bLogined = true;
			handler.sendEmptyMessage(HANDLER_LOGIN_SUCCESS);
		}
	}

	private void onGetLoginSuccessMessage() {
		// For cloud logins the Connecting dialog stays open; onNATSuccess or onNATFailed closes it
		// when the NAT result is handled.
		if (cloudLoginInfo == null) {
			closeLoading();
		}
		initChannelViews();
	}
	
	/**
	 * Runs once after login. It builds the channel-view controller on the view pager, attaches the
	 * dome listeners, applies the current orientation, and shows the dual-stream and relayout
	 * buttons as the device and app settings allow.
	 */
	private void initChannelViews() {
		appSetting.setIsConnecting(false);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		boolean isPortrait = checkIfPortrait();

		CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.viewPager);
		channelViewController = new DVRPlayerController(this, viewPager);
		channelViewController.initLoginInfo(httpCmder);

		initDomeListener();

		if (isPortrait == true)
			setPortraitviewStatus();
		else
			setLandscapeViewStatus();

		// Either dual-stream support or stream-type switching shows the same button, and OEM type
		// 4 never shows it; the button is never hidden here.
		if (appSetting.isSupportDualStream()
				&& httpCmder.getLoginInfo().isSupportDS()
				&& appSetting.getOEMType() != 4)
			dualstreamBtn.setVisibility(View.VISIBLE);
		if (httpCmder.getLoginInfo().isSupportSwitchStreamType()
				&& appSetting.getOEMType() != 4)
			dualstreamBtn.setVisibility(View.VISIBLE);
		// Relayout needs app support and a model ID other than 113.
		if (appSetting.isSupportRelayout()
				&& httpCmder.getLoginInfo().getModelID() != 113)
			relayoutBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Dropped while stopped; otherwise the error code travels to showLoginFailedMsg in arg1.
	 */
	public void onLoginFailed(int errCode) {
		if (!bStopped) {
			Message msg = new Message();
			msg.what = HANDLER_LOGIN_FAILED;
			msg.arg1 = errCode;
			handler.sendMessage(msg);
		}
	}

	public void onLogoutSuccess() {
		handler.sendEmptyMessage(HANDLER_LOGOUT_FINISH);
	}

	/**
	 * Logout failure ends in the same handler case as success, so the activity closes either way.
	 */
	public void onLogoutFailed(int errCode) {
		Message msg = new Message();
		msg.what = HANDLER_LOGOUT_FINISH;
		msg.arg1 = errCode;
		handler.sendMessage(msg);
	}

	private void showLoginFailedMsg(int errCode) {
		appSetting.setIsConnecting(false);
		// With ERROR_BRANDID, bLogined becomes true, so the back key and onStop treat the session
		// as logged in and call logout.
		if (errCode == ErrorEnum.ERROR_BRANDID.ordinal())
			bLogined = true;
		String msg = ErrorDefine.getInstance().getErrorMsg(errCode);
		String title = getResources().getString(R.string.Text_RESULT);
		ShowExitAlertDialog(msg, title);
	}

	/**
	 * Closes the waiting dialog and finishes the activity for both logout outcomes.
	 */
	private void onGetLogoutFinishMessage() {
		appSetting.setIsConnecting(false);
		closeLoading();
		finish();
	}

	/**
	 * Does nothing when there is no dialog or it is already gone, and dismiss errors are only
	 * logged. Each show call replaces loadingDialog, so only the most recent dialog is closed
	 * here.
	 */
	private void closeLoading() {
		if (loadingDialog != null) {
			try {
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
			} catch (Exception e) {
				DebugMessage.getInstance().debug(e.toString(), 16);
			}
		}
	}

	public void onOperationFailed() {
		Message msg = new Message();
		msg.what = HANDLER_OPERATION_FAILED;
		msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
		handler.sendMessage(msg);
	}

	/**
	 * Always shows the generic non-success message, whatever arg1 the message carried.
	 */
	private void onGetOperationFailedMessage() {
		closeLoading();
		String message = ErrorDefine.getInstance().getErrorMsg(
				ErrorEnum.ERROR_NON_SUCCESS.ordinal());
		String title = getResources().getString(R.string.Text_RESULT);
		ShowAlertDialog(message, title);
	}

	/**
	 * Builds the pages and channel views and registers the first channel view for its first frame,
	 * which is saved by onGetFirstImage. It then creates the streamer for every channel view, with
	 * the device's IP camera count.
	 */
	private void onGetInitPageContentMessage() {
		channelViewController.initPagesAndChannelViews();
		channelViewController.getChannelViews().get(0)
				.setFirstFrameCallback(this);
		channelViewController.setViewsLayout(false);

		// streamer
		streamer = new DVRStreamer();
		String sURL = httpCmder.getStartStreamerURL();
		DebugMessage.getInstance().debug(sURL, 64);
		streamer.setURL(sURL, this, 0);
		streamer.setChannelViews(channelViewController.getChannelViews(),
				httpCmder.getLoginInfo().getNumOfIPCam());
		// Direct logins start streaming at once. Cloud logins try NAT first, and a failed start
		// posts HANDLER_NAT_CONNECT_FAIL so onNATFailed falls back to streamer.start().
		if (cloudLoginInfo == null)
			streamer.start();
		else {
			streamer.initNATConnect(0, httpCmder.getLoginInfo().getThreadID(),
					bookmarkData.getAddress());
			if (sessionInfo != null)
				streamer.setSessionInfo(sessionInfo);
			if (streamer.startNAT(handler) == false) {
				handler.sendEmptyMessage(HANDLER_NAT_CONNECT_FAIL);
			}
		}
		// Starts at bandwidth 0, the value onPageChanged uses for multi-view.
		httpCmder.setBandWidth(0);

		// The first refresh comes after 1 s and repeats every 990 ms. The camera title is first
		// fetched after 90 s and then every 90 s.
		timerForInfo.schedule(new InfoTimerTask(), 1000, 990);
		timerForGetCameraInfo.schedule(new CameraInfoTimerTask(), 90000,
				90000);

		// Notification handling runs only for direct logins.
		if (cloudLoginInfo == null)
			initialNotification();
	}

	private void onGetResetViewsMessage() {
		channelViewController.setViewsLayout(true);
	}

	/**
	 * Called about once a second from InfoTimerTask. The FPS and codec string is read every time,
	 * but the texts are only refreshed while the info view is not gone.
	 */
	private void onGetUpdateInfoMessage() {
		String fps = channelViewController.getCurrentFPSandCodec();
		if (infoText.getVisibility() != View.GONE) {
			String res = channelViewController.getCurrentResolution();
			infoText.setText(fps);
			resolutionText.setText(res);
		}
	}

	public void onDisconnected() {
		handler.sendEmptyMessage(HANDLER_GET_DISCONNECT);
	}
	/**
	 * OK finishes only while still logged in. The flag it sets makes the onStop logout skip the
	 * HTTP logout and only stop the streamer.
	 */
	private void onGetDisconnectMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("DISCONNECTED.");
		builder.setPositiveButton(getResources().getString(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (bLogined) {
							isDisconnectedByServer = true;
							finish();
						}
					}
				});
		builder.show();
	}

	/**
	 * Example: 1080x1920 is portrait, 1920x1080 is landscape, and 1200x1200 counts as portrait.
	 */
	private boolean checkIfPortrait() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		DebugMessage.getInstance().debug("After Rotate: width is " + width, 32);
		DebugMessage.getInstance().debug("After Rotate: height is " + height, 32);
		return width <= height;
	}

	/**
	 * Without dome support in the app settings the button keeps whatever visibility it had.
	 * Otherwise it shows only in live status on a dome-enabled channel.
	 */
	private void checkDomeVisible() {
		if (appSetting.isSupportDome()) {
			if (channelViewController.isDomeEnable()
					&& status == STATUS_LIVE)
				domeBtn.setVisibility(View.VISIBLE);
			else
				domeBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * A current channel of -1 leaves audio routing as it was.
	 */
	private void setAudioChannel() {
		int channel = channelViewController.getCurrentChannel();
		if (channel != -1)
			streamer.setAudioCH(0, channel);
	}

	/**
	 * Single view asks for bandwidth 1 and moves audio and the dome button to the new channel;
	 * multi-view asks for bandwidth 0.
	 */
	public void onPageChanged(int page, boolean bSingleView) {
		if (!bSingleView) {
			httpCmder.setStreamChannel(page, bSingleView);
			httpCmder.setBandWidth(0);
		} else {
			httpCmder.setStreamChannel(page, bSingleView);
			httpCmder.setBandWidth(1);
			setAudioChannel();
			checkDomeVisible();
		}
	}

	/**
	 * Single view shows the per-channel tools and hides the mode switches and relayout. The live
	 * button stays visible in playback and event, so the user can still leave them.
	 */
	public void onChangedToSingleView() {
		checkDomeVisible();
		snapshotBtn.setVisibility(View.VISIBLE);
		pauseBtn.setVisibility(View.VISIBLE);
		infoBtn.setVisibility(View.VISIBLE);
		if (appSetting.isSupportAudio())
			audioBtn.setVisibility(View.VISIBLE);

		pbBtn.setVisibility(View.GONE);
		if (status == STATUS_LIVE)
			liveBtn.setVisibility(View.GONE);
		eventBtn.setVisibility(View.GONE);

		relayoutBtn.setVisibility(View.GONE);
		showRecordBtn();
		// In playback or event, the panel sits higher. Example: a 1080x1920 display gets 1920 / 10
		// = 192 px; a display no larger than 960 px in both directions keeps 145.
		if (status == STATUS_PB || status == STATUS_EVENT) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pbPanel
					.getLayoutParams();
			params.bottomMargin = 145;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			if (width <= 960 && height <= 960) {
				// small screens keep the fixed margin
			} else {
				params.bottomMargin = height / 10;
			}
			pbPanel.setLayoutParams(params);
		}
	}

	/**
	 * Leaving single view undoes per-channel state through the same click handlers, so pause, info
	 * and audio are turned off with all their side effects.
	 */
	public void onChangedToQuadView() {
		//auto stop record for case, change page when record  
		if(channelViewController.isRecord()) {
			doInterruptRecord();
		}
		domeBtn.setVisibility(View.GONE);
		snapshotBtn.setVisibility(View.GONE);
		pauseBtn.setVisibility(View.GONE);
		infoBtn.setVisibility(View.GONE);
		audioBtn.setVisibility(View.GONE);
		if (domePanel.getVisibility() == View.VISIBLE)
			domePanel.setVisibility(View.GONE);
		presetPanel.setVisibility(View.GONE);
		// The pause is undone before audio because onClickAudio ignores clicks while paused.
		if (bPaused)
			onClickPause(null);
		if (infoText.getVisibility() == View.VISIBLE) {
			onClickInfo(null);
		}
		if (bAudioOn) {
			onClickAudio(null);
		}

		// In playback the live button shows and event hides. In live, playback and event show,
		// unless dual stream is on, which hides both again.
		if (httpCmder.isOnPlayback()) {
			liveBtn.setVisibility(View.VISIBLE);
			eventBtn.setVisibility(View.GONE);
		} else {
			pbBtn.setVisibility(View.VISIBLE);
			eventBtn.setVisibility(View.VISIBLE);
		}
		if (bDualStreamOn) {
			pbBtn.setVisibility(View.GONE);
			eventBtn.setVisibility(View.GONE);
		}
		// Only playback status moves the panel here: 80 px on displays no larger than 960 px each
		// way, otherwise height / 10.
		if (status == STATUS_PB) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pbPanel
					.getLayoutParams();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			params.bottomMargin = 80;
			if (width <= 960 && height <= 960) {
				// small screens keep the fixed margin
			} else {
				params.bottomMargin = height / 10;
			}
			pbPanel.setLayoutParams(params);
		}

		if (appSetting.isSupportRelayout()
				&& httpCmder.getLoginInfo().getModelID() != 113)
			relayoutBtn.setVisibility(View.VISIBLE);
		else
			relayoutBtn.setVisibility(View.GONE);

		if (recordBtn.getVisibility() == View.VISIBLE) {
			recordBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true for every event so the button keeps receiving the gesture through ACTION_UP.
	 * Actions other than down and up send nothing.
	 */
	private View.OnTouchListener domeBtnListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				sendDomeCommandWhenDown(v);
				break;
			case MotionEvent.ACTION_UP:
				sendDomeCommandWhenUp(v);
				break;
			}
			return true;
		}
	};

	/**
	 * Tints the pressed button red and starts the move or zoom for it. A view that matches none of
	 * the six falls back to moving up.
	 */
	private void sendDomeCommandWhenDown(View touchedView) {
		DomeActionEnum iDomeDirect = DomeActionEnum.DOME_MOVE_UP;
		if (touchedView == domeUpBtn) {
			iDomeDirect = DomeActionEnum.DOME_MOVE_UP;
		} else if (touchedView == domeDownBtn) {
			iDomeDirect = DomeActionEnum.DOME_MOVE_DOWN;
		} else if (touchedView == domeLeftBtn) {
			iDomeDirect = DomeActionEnum.DOME_MOVE_LEFT;
		} else if (touchedView == domeRightBtn) {
			iDomeDirect = DomeActionEnum.DOME_MOVE_RIGHT;
		} else if (touchedView == domeZoomInBtn) {
			iDomeDirect = DomeActionEnum.DOME_ZOOM_IN;
		} else if (touchedView == domeZoomOutBtn) {
			iDomeDirect = DomeActionEnum.DOME_ZOOM_OUT;
		}
		ImageButton filterColorBtn = (ImageButton) touchedView;
		filterColorBtn.setColorFilter(Color.argb(150, 255, 0, 0));
		channelViewController.sendDomeActionWhenDown(iDomeDirect);
	}

	/**
	 * Clears the tint and sends the release for the same direction that the press started.
	 */
	private void sendDomeCommandWhenUp(View touchedView) {
		DomeActionEnum iDomeDirect = DomeActionEnum.DOME_MOVE_UP;
		if (touchedView == domeUpBtn) {
			iDomeDirect = DomeActionEnum.DOME_MOVE_UP;
		} else if (touchedView == domeDownBtn) {
			iDomeDirect = DomeActionEnum.DOME_MOVE_DOWN;
		} else if (touchedView == domeLeftBtn) {
			iDomeDirect = DomeActionEnum.DOME_MOVE_LEFT;
		} else if (touchedView == domeRightBtn) {
			iDomeDirect = DomeActionEnum.DOME_MOVE_RIGHT;
		} else if (touchedView == domeZoomInBtn) {
			iDomeDirect = DomeActionEnum.DOME_ZOOM_IN;
		} else if (touchedView == domeZoomOutBtn) {
			iDomeDirect = DomeActionEnum.DOME_ZOOM_OUT;
		}
		ImageButton filterColorBtn = (ImageButton) touchedView;
		filterColorBtn.setColorFilter(null);
		channelViewController.sendDomeActionWhenUp(iDomeDirect);
	}

	/**
	 * Asks for the recorded time range; the answer comes back through onGetPBTime or onGetNoPB.
	 */
	public void onClickPB(View view) {
		loadingDialog = ProgressDialog
				.show(DVRLiveActivity.this, "",
						getResources().getText(R.string.Text_Waiting), true,
						true);
		httpCmder.getPBTime(false);
	}

	public void onGetPBTime(long startTime, long endTime) {
		// In notification mode no selector is built; the range is only kept for
		// runNotificationPbTime.
		if (bInNotificationMode == false) {
			pbController = new PlaybackController(this, startTime, endTime);
		}
		pbStartTimeForNotify = startTime;
		pbEndTimeForNotify = endTime;
		handler.sendEmptyMessage(HANDLER_GET_PBTIME_SUCCESS);
	}

	private void onGetPBTimeSuccessMessage() {
		closeLoading();
		if (bInNotificationMode == false) {
			pbController.showPBSelector();
		} else {
			DebugMessage.getInstance().debug("Get notification pbTime success.", 256);
			runNotificationPbTime();
		}
	}

	public void onGetNoPB() {
		// In notification mode a missing range just ends that mode without a message.
		if (bInNotificationMode) {
			DebugMessage.getInstance().debug("Get notification pbTime fail.", 256);
			bInNotificationMode = false;
		} else {
			Message msg = new Message();
			msg.what = HANDLER_GET_PBTIME_FAILED;
			msg.arg1 = ErrorEnum.ERROR_NO_PB_DATA.ordinal();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Used both by the selector and by the notification path; the result arrives in onStartPB.
	 */
	public void onSelectPBTime(long time) {
		try {
			loadingDialog = ProgressDialog.show(DVRLiveActivity.this, "",
					getResources().getText(R.string.Text_Waiting), true, true);
			httpCmder.startPB(time);
		} catch (Exception e) {
			DebugMessage.getInstance().debug(e.toString(), 16);
		}
	}

	/**
	 * Ends both playback and event; onStopPB picks the stop message from status.
	 */
	public void onClickLive(View view) {
		loadingDialog = ProgressDialog
				.show(DVRLiveActivity.this, "",
						getResources().getText(R.string.Text_Waiting), true,
						true);
		httpCmder.stopPB();
	}

	/**
	 * Posts the UI update, marks stream 0 as playback and sends the current channel and view mode
	 * again.
	 */
	public void onStartPB() {
		handler.sendEmptyMessage(HANDLER_START_PB_SUCCESS);
		streamer.setInPB(0, true);
		httpCmder.setStreamChannel(channelViewController.getCurrentChannel(), channelViewController.isSingleView());
	}

	/**
	 * Sets status to playback, swaps the playback and event buttons for live, and keeps dual
	 * stream only on devices that can switch stream type.
	 */
	private void onGetStartPBMessage() {
		status = STATUS_PB;
		pbBtn.setVisibility(View.GONE);
		eventBtn.setVisibility(View.GONE);
		if (httpCmder.getLoginInfo().isSupportSwitchStreamType() == false)
			dualstreamBtn.setVisibility(View.GONE);
		liveBtn.setVisibility(View.VISIBLE);
		statusText.setText(getResources().getText(R.string.Text_In_PB));
		statusText.setVisibility(View.VISIBLE);
		closeLoading();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pbPanel
				.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Example: 80 px on displays no larger than 960 px each way, otherwise height / 10, such
		// as 1920 / 10 = 192 px.
		params.bottomMargin = 80;
		if (width <= 960 && height <= 960) {
			// small screens keep the fixed margin
		} else {
			params.bottomMargin = height / 10;
		}
		pbPanel.setLayoutParams(params);
		initPBUI();

		if (bInNotificationMode == true) {
			DebugMessage.getInstance().debug(
					"Play back with notification success.", 256);
		}
	}

	public void onStopPB() {
		Message msg = new Message();
		// status is read before it is reset to live, so the message matches the mode that is
		// ending.
		if (status == STATUS_PB)
			msg.what = HANDLER_STOP_PB_SUCCESS;
		else if (status == STATUS_EVENT)
			msg.what = HANDLER_STOP_EVENT;
		status = STATUS_LIVE;
		streamer.setInPB(0, false);
		handler.sendMessage(msg);
		httpCmder.setStreamChannel(channelViewController.getCurrentChannel(), channelViewController.isSingleView());
	}

	/**
	 * Returns the toolbar to live: playback and event come back in multi-view, record in single
	 * view, and dual stream when supported.
	 */
	private void onGetStopPBMessage() {
		pbController = null;
		if (channelViewController.isSingleView() == false) {
			pbBtn.setVisibility(View.VISIBLE);
			eventBtn.setVisibility(View.VISIBLE);
		} else {
			showRecordBtn();
		}
		liveBtn.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		if (appSetting.isSupportDualStream()
				&& httpCmder.getLoginInfo().isSupportDS()
				&& appSetting.getOEMType() != 4)
			dualstreamBtn.setVisibility(View.VISIBLE);
		closeLoading();
		pbPanel.setVisibility(View.GONE);
	}

	public void onClickEvent(View view) {
		loadingDialog = ProgressDialog
				.show(DVRLiveActivity.this, "",
						getResources().getText(R.string.Text_Waiting), true,
						true);
		// Registers this activity for event-list callbacks and asks for page 0; previous and next
		// ask for 2 and 1.
		httpCmder.setEventListListener(this);
		httpCmder.getEventList(0); // first page
	}

	public void onClickEventPrev(View view) {
		loadingDialog = ProgressDialog
				.show(DVRLiveActivity.this, "",
						getResources().getText(R.string.Text_Waiting), true,
						true);
		httpCmder.getEventList(2); // previous page
	}

	public void onClickEventNext(View view) {
		loadingDialog = ProgressDialog
				.show(DVRLiveActivity.this, "",
						getResources().getText(R.string.Text_Waiting), true,
						true);
		httpCmder.getEventList(1); // next page
	}

	/**
	 * Builds a new selector for each fresh list; the handler then closes the loading dialog and
	 * shows it.
	 */
	public void onGetEventList(EventList list) {
		eventController = new EventSelectController(this, list,
				appSetting.isSupportEventFilter());
		handler.sendEmptyMessage(HANDLER_GET_EVENTLIST_SUCCESS);
	}

	private void onGetEventListMessage() {
		closeLoading();
		if (appSetting.isSupportEventFilter())
			eventController.setHttpCmder(httpCmder);
		eventController.showEventList();
	}

	/**
	 * With no selector yet, an update only closes the loading dialog.
	 */
	public void onGetUpdateEventList(EventList list) {
		if (eventController == null)
			handler.sendEmptyMessage(HANDLER_CLOSE_LOADING);
		else {
			eventController.updateEventList(list);
			handler.sendEmptyMessage(HANDLER_UPDATE_EVENTLIST);
		}
	}

	private void onGetUpdateEventListMessage() {
		closeLoading();
		if (eventController != null)
			eventController.updateAdapter();
	}

	/**
	 * Error code 2 means the device has no event items and gets its own message. Every other code
	 * reports a generic failure.
	 */
	public void onGetEventListFailed(int error) {
		if (eventController != null)
			eventController.closeLoading();
		Message msg = new Message();
		switch (error) {
		case 2: // no event item
			msg.what = HANDLER_NO_EVENT_ITEM;
			break;
		default:
			msg.what = HANDLER_OPERATION_FAILED;
			msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
			break;
		}
		handler.sendMessage(msg);
	}

	private void onGetNoEventItemMessage() {
		closeLoading();
		String showMsg = getResources().getString(R.string.Text_No_Event);
		String showTitle = getResources().getString(R.string.Text_RESULT);
		ShowAlertDialog(showMsg, showTitle);
	}

	public void onClickAnEvent(EventInfo event) {
		loadingDialog = ProgressDialog
				.show(DVRLiveActivity.this, "",
						getResources().getText(R.string.Text_Waiting), true,
						true);
		httpCmder.startEvent(event);
	}

	/**
	 * Marks stream 0 as playback before the UI switches to event status.
	 */
	public void onStartEventSuccess() {
		streamer.setInPB(0, true);
		handler.sendEmptyMessage(HANDLER_START_EVENT);
	}

	/**
	 * Moves the channel views to the event's channel and hides the dome button along with the
	 * playback and event buttons.
	 */
	private void onGetStartEventSuccessMessage() {
		status = STATUS_EVENT;
		channelViewController.setPBChannelForEvent(httpCmder
				.getCurrentEvent());
		pbBtn.setVisibility(View.GONE);
		eventBtn.setVisibility(View.GONE);
		domeBtn.setVisibility(View.GONE);
		if (httpCmder.getLoginInfo().isSupportSwitchStreamType() == false)
			dualstreamBtn.setVisibility(View.GONE);

		liveBtn.setVisibility(View.VISIBLE);
		statusText.setText(getResources().getText(R.string.Text_In_Event));
		statusText.setVisibility(View.VISIBLE);
		closeLoading();
		initPBUI();

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pbPanel
				.getLayoutParams();
		// Event mode starts from 145 px on small displays, where playback uses 80.
		params.bottomMargin = 145;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (width <= 960 && height <= 960) {
			// small screens keep the fixed margin
		} else {
			params.bottomMargin = height / 10;
		}
		pbPanel.setLayoutParams(params);
	}

	public void onStartEventFailed() {
		Message msg = new Message();
		msg.what = HANDLER_OPERATION_FAILED;
		handler.sendMessage(msg);
	}

	/**
	 * Returns the channel views from the event channel to live and checks the dome button again
	 * now that status is live.
	 */
	private void onGetStopEventMessage() {
		statusText.setVisibility(View.GONE);
		liveBtn.setVisibility(View.GONE);
		showRecordBtn();
		if (appSetting.isSupportDualStream()
				&& httpCmder.getLoginInfo().isSupportDS()
				&& appSetting.getOEMType() != 4)
			dualstreamBtn.setVisibility(View.VISIBLE);
		channelViewController.returnLiveFromEvent();
		closeLoading();
		pbPanel.setVisibility(View.GONE);
		checkDomeVisible();
	}

	/**
	 * Playback and event always start at normal speed with the pause button showing.
	 */
	private void initPBUI() {
		pbPanel.setVisibility(View.VISIBLE);
		pbPanelPauseBtn.setVisibility(View.VISIBLE);
		pbPanelPlayBtn.setVisibility(View.GONE);
		pbSpeedText.setText("1X");
	}

	public void onClickPBFastBackward(View view) {
		// Fast actions stop any recording and hide the record button; it returns when a result
		// reports 1X. At -32X no command is sent.
		if (channelViewController.isRecord()) {
			doInterruptRecord();
		}
		recordBtn.setVisibility(View.GONE);
		if (pbSpeedText.getText().equals("-32X") == false) {
			bPausePlayChange = false;
			httpCmder.sendPBAction(3); // fast backward
		}
	}

	public void onClickPBPlay(View view) {
		// Marks the next result as a play/pause change so the buttons swap.
		bPausePlayChange = true;
		httpCmder.sendPBAction(2); // play
	}

	public void onClickPBPause(View view) {
		if (channelViewController.isRecord()) {
			doInterruptRecord();
		}
		recordBtn.setVisibility(View.GONE);
		bPausePlayChange = true;
		httpCmder.sendPBAction(1); // pause
	}

	public void onClickPBFastForward(View view) {
		if (channelViewController.isRecord()) {
			doInterruptRecord();
		}
		recordBtn.setVisibility(View.GONE);
		// At 32X no further fast-forward command is sent.
		if (pbSpeedText.getText().equals("32X") == false) {
			bPausePlayChange = false;
			httpCmder.sendPBAction(0); // fast forward
		}
	}

	public void onGetPBActionResult(String speed) {
		currentPBSpeed = speed;
		handler.sendEmptyMessage(HANDLER_GET_PBACTION_RESULT);
	}

	/**
	 * Example: after a pause request with pause showing, the panel switches to play and record
	 * hides. The next play result switches back and shows record.
	 */
	private void onGetPBActionResultMessage() {
		pbSpeedText.setText(currentPBSpeed);
		if(currentPBSpeed.equals("1X")){
			showRecordBtn();
		}
		if (bPausePlayChange) {
			if (pbPanelPauseBtn.getVisibility() == View.VISIBLE) {
				pbPanelPauseBtn.setVisibility(View.GONE);
				pbPanelPlayBtn.setVisibility(View.VISIBLE);
				recordBtn.setVisibility(View.GONE);
			} else {
				pbPanelPauseBtn.setVisibility(View.VISIBLE);
				pbPanelPlayBtn.setVisibility(View.GONE);
				showRecordBtn();
			}
		}
		bPausePlayChange = false;
	}

	public void onGetEndFrame() {
		// Only during playback: at the last frame the panel shows play and hides record, as after
		// a pause.
		if (httpCmder.isOnPlayback()) {
			handler.sendEmptyMessage(HANDLER_GET_END_FRAME);
		}
	}

	private void onGetEndFrameMessage() {
		if (pbPanelPauseBtn.getVisibility() == View.VISIBLE) {
			pbPanelPauseBtn.setVisibility(View.GONE);
			pbPanelPlayBtn.setVisibility(View.VISIBLE);
			recordBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * The relayout status comes back through onGetRelayoutStatus or onGetRelayoutFailed.
	 */
	public void onClickRelayout(View view) {
		loadingDialog = ProgressDialog
				.show(DVRLiveActivity.this, "",
						getResources().getText(R.string.Text_Waiting), true,
						true);
		httpCmder.getRelayoutStatus();
	}

	public void onGetRelayoutStatus(ArrayList<Integer> status) {
		relayoutController = new DVRRelayoutController(this, httpCmder, status);
		handler.sendEmptyMessage(HANDLER_GET_RELAYOUT_STATUS);
	}

	private void onGetRelayoutStatusMessage() {
		closeLoading();
		relayoutController.showDialog();
	}

	/**
	 * Only ERROR_UNSUPPORT keeps its own message; every other error is reported as non-success.
	 */
	public void onGetRelayoutFailed(int error) {
		Message msg = new Message();
		msg.what = HANDLER_GET_RELAYOUT_FAILED;
		msg.arg1 = error;
		if (error != ErrorEnum.ERROR_UNSUPPORT.ordinal())
			msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
		handler.sendMessage(msg);
	}

	/**
	 * Drops the controller and removes the command helper's relayout listener once the dialog
	 * closes.
	 */
	public void onCloseRelayoutDialog() {
		relayoutController = null;
		httpCmder.setRelayoutListener(null);
	}

	private void onClickMenuHelp() {
		bClickMenuHelp = true;
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}

	/**
	 * This waiting dialog cannot be cancelled. All streams stop before the config is fetched, and
	 * onCloseConfig sends the stream channel again to resume.
	 */
	private void onClickMenuConfiguration() {
		bClickMenuConfig = true;
		loadingDialog = ProgressDialog
				.show(DVRLiveActivity.this, "",
						getResources().getText(R.string.Text_Waiting), true,
						false);
		httpCmder.stopAllStream();
		httpCmder.getMenuConfig();
	}

	public void onGetMenuConfig(DVRConfig config) {
		Message msg = new Message();
		msg.obj = config;
		msg.what = HANDLER_GET_MENUCONFIG;
		handler.sendMessage(msg);
	}

	/**
	 * Hands this activity and the config to the config screen through the app setting;
	 * onCloseConfig clears both.
	 */
	private void onGetMenuConfigMessage(DVRConfig config) {
		appSetting.setDVRLiveActivity(this);
		appSetting.setDVRConfig(config);
		closeLoading();
		Intent i = new Intent();
		i.setClass(this, DVRMenuConfigActivity.class);
		startActivity(i);
	}

	public void onCloseConfig() {
		appSetting.setDVRLiveActivity(null);
		appSetting.setDVRConfig(null);
		menuConfigActivity = null;
		httpCmder.setStreamChannel(channelViewController.getCurrentChannel(), channelViewController.isSingleView());
	}

	// ===============================
	// For NAT connection
	// ===============================
	public void onNATFailed() {
		// A NAT failure warns the user, then falls back to a direct streamer start.
		DebugMessage.getInstance().debug("onNATFailed", 64);
		ShowAlertDialog(getString(R.string.Text_Before_Relay), "");
		streamer.start();
		closeLoading();
	}

	public void onNATSuccess() {
		DebugMessage.getInstance().debug("onNATSuccess", 64);
		closeLoading();
	}

	/**
	 * Timer tasks run on the timer's own thread, so this one only posts to the handler.
	 */
	private class InfoTimerTask extends TimerTask {
		@Override
		public void run() {
			handler.sendEmptyMessage(HANDLER_UPDATE_INFO);
		}
	}

	/**
	 * Runs on the timer thread every 90 s and calls httpCmder directly.
	 */
	private class CameraInfoTimerTask extends TimerTask {
		@Override
		public void run() {
			httpCmder.getCameraTitle();
		}
	}

	/**
	 * Looks up the text for the error code from arg1 and closes the loading dialog after showing
	 * it.
	 */
	private void showFailedResultMessage(int error) {
		String msg = ErrorDefine.getInstance().getErrorMsg(error);
		String title = getResources().getString(R.string.Text_RESULT);
		ShowAlertDialog(msg, title);
		closeLoading();
	}

	// ===============================
	// Notification part
	// ===============================
	private void initialNotification() {
		// ch picks the starting view index. A non-empty time asks for the playback range, whose
		// result goes to runNotificationPbTime; without a time, notification mode ends here.
		Intent notiIntent = getIntent();
		Bundle notiBundle = notiIntent.getExtras();
		if (bInNotificationMode) {
			channelForNotify = notiBundle.getString("ch");
			pbTimeForNotify = notiBundle.getString("time");
			if (channelForNotify != null && channelForNotify.equals("") == false) {
				channelViewController.setSelectedViewIndex(Integer
						.parseInt(channelForNotify));
			}
			if (pbTimeForNotify != null && pbTimeForNotify.equals("") == false) {
				httpCmder.getPBTime(false);
			} else {
				bInNotificationMode = false;
			}
		}
	}

	public void runNotificationPbTime() {
		// Starts playback only when the time lies in the recorded range with more than 120 left
		// before its end. Example: range 1000 to 2000 accepts 1000 through 1879, and 1880 fails
		// because 1880 + 120 is not below 2000. Notification mode ends either way.
		Long showTime = Long.parseLong(pbTimeForNotify);
		DebugMessage.getInstance().debug(
				"start play back time from:" + showTime, 256);
		if ((showTime >= pbStartTimeForNotify)
				&& (showTime + 120 < pbEndTimeForNotify)) {
			DebugMessage.getInstance().debug("Play back success.", 256);
			onSelectPBTime(showTime);
		} else {
			DebugMessage.getInstance().debug("Play back fail.(unavalible pbTime)", 256);
		}
		bInNotificationMode = false;
	}

	// ===============================
	// Record part
	// ===============================
	public void recordBtnOnClick(View view) {
		// While paused only a toast shows. Otherwise the click time is stored as a stop when
		// recording and as a start when not.
		if (bPaused) {
			Toast.makeText(this, "Stream has been paused.", Toast.LENGTH_SHORT)
					.show();
		} else if (!bIsRecordClickTooQuick) {
			if (channelViewController.isRecord()) {
				recordStopTime = System.currentTimeMillis();
			} else {
				recordStartTime = System.currentTimeMillis();
			}

			// Example: a start at t and a stop at t + 1200 gives 1200 ≤ 1500, so the recording is
			// cut and clicks wait for the too-short dialog. On a start click the stored stop time
			// is older than the new start, so the second test fails and the start path runs.
			if (recordStopTime - recordStartTime <= 1500
					&& recordStopTime >= recordStartTime) {
				// start and stop clicked too close together
				bIsRecordClickTooQuick = true;
				doInterruptRecord();
			} else if (channelViewController.isRecord()) {
				doInterruptRecord();
				updateRecordFolder();
			} else {
				// The icon and the controller's recordStart run before the space check; declining
				// either warning resets the record flag and the icon.
				recordBtn.setImageResource(R.drawable.norecord);
				channelViewController.recordStart(DVRLiveActivity.this);
				long availSize = this.readSDCardAvailSize();
				// availSize is in KB. Example: 30,000 KB lies above 10,240 and at or below 51,200,
				// so the warning with a choice appears.
				if (availSize <= 50 * 1024 && availSize > 10 * 1024) { // 10MB to 50MB left: ask first
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this);
					builder.setTitle(getResources().getText(
							R.string.Text_Warning));
					builder.setMessage(getResources().getText(
							R.string.Text_SDSize_Insufficient));
					// The positive slot carries the Cancel label and only clears the record flag and icon.
					// The OK label sits on the negative button further down and starts recording.
					builder.setPositiveButton(
							getResources().getText(R.string.Btn_Cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									channelViewController.setRecord(false);
									recordBtn.setImageResource(R.drawable.record);
								}
							});
					builder.setNegativeButton(
							getResources().getText(R.string.Btn_OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									doStartRecord();
								}
							});
					builder.show();
				} else if (availSize <= 10 * 1024) { // 10MB or less left: no recording
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this);
					builder.setTitle(getResources().getText(
							R.string.Text_Warning));
					builder.setMessage(getResources().getText(
							R.string.Text_SDSize_Stop));
					builder.setPositiveButton(
							getResources().getText(R.string.Btn_OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									channelViewController.setRecord(false);
									recordBtn.setImageResource(R.drawable.record);
								}
							});
					builder.show();
				} else {
					doStartRecord();
				}
			}
		}
	}

	/**
	 * Does nothing before login or when not recording. Otherwise it clears the flag, calls
	 * recordStream and shows the too-short dialog when the controller reports one.
	 */
	private void doInterruptRecord() {
		if (channelViewController != null
				&& channelViewController.isRecord() == true) {
			recordBtn.setImageResource(R.drawable.record);
			Toast.makeText(DVRLiveActivity.this, "Stop Record!",
					Toast.LENGTH_SHORT).show();
			channelViewController.setRecord(false);
			channelViewController.recordStream();
			if (channelViewController.isRecordTimeTooShort() == true) {
				showRecordTooShortDialog();
			}
		}
	}

	/**
	 * Posts to the handler so the forced-stop warning is shown on the main thread.
	 */
	public void onSDCardFull() {
		handler.sendEmptyMessage(HANDLER_SHOW_RECORD_STOP_DIALOG);
	}

	private void showRecordStopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Text_Warning));
		builder.setMessage(getResources().getString(R.string.Text_Force_Stop));
		builder.setPositiveButton(getResources().getString(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Free external storage in KB, or 0 when the storage is not mounted. Example: 25,000 free
	 * blocks of 4096 bytes give 25,000 × 4096 / 1024 = 100,000 KB.
	 */
	private long readSDCardAvailSize() {
		String state = Environment.getExternalStorageState();
		long availBlocks = 0;
		long blockSize = 0;
		long blockCount = 0;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			blockSize = sf.getBlockSize();
			blockCount = sf.getBlockCount();
			availBlocks = sf.getAvailableBlocks();
			Log.d("record", "block size:" + blockSize + ",block number:"
					+ blockCount + ",total sd card size:"
					+ blockCount * blockSize / 1024 + "KB");
			Log.d("record", "available block number:" + availBlocks
					+ ",remain size:" + availBlocks * blockSize / 1024 + "KB");
		}
		return (availBlocks * blockSize) / 1024; // KB
	}

	/**
	 * The name is the bookmark name, an underscore, the channel, a dash and a yyyyMMddHHmmss
	 * stamp. updateRecordFolder builds its .mp4 path from this same name.
	 */
	private void doStartRecord() {
		Date date = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		recordFileName = bookmarkData.getName() + "_"
				+ channelViewController.getCurrentChannel() + "-"
				+ dateFormat.format(date);
		DebugMessage.getInstance().debug(recordFileName, 4);
		channelViewController.setRecordFileName(recordFileName);
		streamer.setRecordChannel(channelViewController.getCurrentChannel());
		channelViewController.setRecord(true);
		Toast.makeText(DVRLiveActivity.this, "Start Record!",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only warns; the disconnect and back paths leave the session running while a recording is
	 * active.
	 */
	public void showRecordingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(R.string.Text_Recording));
		builder.setNegativeButton(
				getResources().getText(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
		builder.show();
	}
	
	/**
	 * Not cancelable, so pressing OK, the only place that clears bIsRecordClickTooQuick, is
	 * required before recording works again.
	 */
	private void showRecordTooShortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(
				R.string.Text_Record_Time_Too_Short));
		builder.setNegativeButton(getResources()
				.getText(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						bIsRecordClickTooQuick = false;
					}
				});
		builder.show();
	}

	/**
	 * Asks the media scanner to index the finished file in the record folder under the public
	 * Pictures directory. This path has to match where the recording was written.
	 */
	private void updateRecordFolder() {
		String recordDir = "DroidGuard-Record";
		File sdCard = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = sdCard + "/" + recordDir + "/" + recordFileName + ".mp4";
		MediaScannerConnection.scanFile(this, new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.d("record",String.format("Scanned path %s -> URI = %s",path, uri.toString()));
					}
				});
	}

	/**
	 * Shows the record button only when the app setting supports recording; it never hides it.
	 */
	private void showRecordBtn() {
		if (appSetting.isSupportRecord())
			recordBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Saves the first frame once per site as a private PNG named after the bookmark's RID, and
	 * keeps an existing file. PNG is lossless, so the quality value 90 has no effect.
	 */
	public void onGetFirstImage(Bitmap bitmap) {
		String fileName = "site_" + bookmarkData.getRID() + ".png";
		File imgFile = getBaseContext().getFileStreamPath(fileName);
		if (!imgFile.exists()) {
			try {
				FileOutputStream fs = openFileOutput(fileName, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fs);
				fs.flush();
				fs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ===============================
	// Handler part
	// ===============================
	static class DVRUIHandler extends Handler {
		/**
		 * Built in onCreate on the main thread, so every case runs there. The weak reference lets
		 * the activity be collected while messages are still queued.
		 */
		WeakReference<DVRLiveActivity> mTarget;

		DVRUIHandler(DVRLiveActivity target) {
			mTarget = new WeakReference<DVRLiveActivity>(target);
		}

		@Override
		public void handleMessage(Message message) {
			// Each case forwards to one activity method; arg1 carries error codes and obj carries
			// the menu config.
			DVRLiveActivity target = mTarget.get();
			switch (message.what) {
			case HANDLER_OPERATION_FAILED:
				target.onGetOperationFailedMessage();
				break;
			case HANDLER_LOGIN_SUCCESS:
				target.onGetLoginSuccessMessage();
				break;
			case HANDLER_LOGIN_FAILED:
				target.closeLoading();
				target.showLoginFailedMsg(message.arg1);
				break;
			case HANDLER_LOGOUT_FINISH:
				target.onGetLogoutFinishMessage();
				break;
			case HANDLER_SET_AUDIO_SUCCESS:
				target.onGetSetAudioSuccessMessage();
				break;
			case HANDLER_SET_AUDIO_FAILED:
				target.showFailedResultMessage(message.arg1);
				break;
			case HANDLER_INIT_PAGE_CONTENTS:
				target.onGetInitPageContentMessage();
				break;
			case HANDLER_RESET_VIEWS:
				target.onGetResetViewsMessage();
				break;
			case HANDLER_UPDATE_INFO:
				target.onGetUpdateInfoMessage();
				break;
			case HANDLER_SET_DUALSTREAM_FAILED:
				target.showFailedResultMessage(message.arg1);
				break;
			case HANDLER_SET_DUALSTREAM_SUCCESS:
				target.onGetSetDualStreamSuccessMessage();
				break;
			case HANDLER_GET_PBTIME_SUCCESS:
				target.onGetPBTimeSuccessMessage();
				break;
			case HANDLER_GET_PBTIME_FAILED:
				target.showFailedResultMessage(message.arg1);
				break;
			case HANDLER_START_PB_SUCCESS:
				target.onGetStartPBMessage();
				break;
			case HANDLER_STOP_PB_SUCCESS:
				target.onGetStopPBMessage();
				break;
			case HANDLER_GET_EVENTLIST_SUCCESS:
				target.onGetEventListMessage();
				break;
			case HANDLER_NO_EVENT_ITEM:
				target.onGetNoEventItemMessage();
				break;
			case HANDLER_UPDATE_EVENTLIST:
				target.onGetUpdateEventListMessage();
				break;
			case HANDLER_CLOSE_LOADING:
				target.closeLoading();
				break;
			case HANDLER_START_EVENT:
				target.onGetStartEventSuccessMessage();
				break;
			case HANDLER_STOP_EVENT:
				target.onGetStopEventMessage();
				break;
			case HANDLER_GET_PBACTION_RESULT:
				target.onGetPBActionResultMessage();
				break;
			case HANDLER_GET_END_FRAME:
				target.onGetEndFrameMessage();
				break;
			case HANDLER_GET_RELAYOUT_STATUS:
				target.onGetRelayoutStatusMessage();
				break;
			case HANDLER_GET_RELAYOUT_FAILED:
				target.showFailedResultMessage(message.arg1);
				break;
			case HANDLER_GET_DISCONNECT:
				target.onGetDisconnectMessage();
				break;
			case HANDLER_GET_MENUCONFIG:
				target.onGetMenuConfigMessage((DVRConfig) message.obj);
				break;
			case HANDLER_SHOW_RECORD_STOP_DIALOG:
				target.showRecordStopDialog();
				break;
			case HANDLER_NAT_CONNECT_FAIL:
				target.onNATFailed();
				break;
			case HANDLER_NAT_CONNECT_SUCCESS:
				target.onNATSuccess();
				break;
			}
		}
	}

	/**
	 * Turning the screen off acts like the disconnect button, including the warning while
	 * recording.
	 */
	@Override
	public void onScreenOff() {
		this.onClickDisconnect(null);
	}

}
