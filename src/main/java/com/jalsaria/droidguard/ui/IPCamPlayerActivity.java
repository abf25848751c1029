/*
 * Plays the live stream of one bookmarked IP camera full screen and lets the user steer and record
 * it. onCreate reads the bookmark and starts a login, either through OnvifUtility or an HTTP CGI
 * request. The login reply reaches afterLogin, which builds the IPCamInfo, starts an RTSPClient
 * thread that draws into the ChannelView and feeds the AudioPlayer, and schedules two timers for
 * stream statistics and stall detection. Worker threads and timers report by posting message codes
 * to IPCamUIHandler, which runs the dialogs on the UI thread. bLogined separates the login reply
 * from later replies and decides whether onPause and onStop have a stream to tear down.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.IPCamInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.AudioPlayer;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.interfaces.ISDFullCallback;
import com.jalsaria.utils.ipcam.IPCamDomeAction;
import com.jalsaria.utils.ipcam.OnvifDomeAction;
import com.jalsaria.utils.ipcam.OnvifUtility;
import com.jalsaria.utils.ipcam.RTSPClient;
import com.jalsaria.view.ChannelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class IPCamPlayerActivity extends Activity 
														implements IHttpRequestCallback, IChannelViewListener,
																ISDFullCallback, IPCamDomeAction.IIPCamDomeCallback{
	/**
	 * Message codes posted to IPCamUIHandler. Each value selects one case in handleMessage, so
	 * each must stay distinct.
	 */
	private final static int HANDLER_SHOW_FAIL_DIALOG = 0;
	private final static int HANDLER_UPDATE_INFO = 1;
	private final static int HANDLER_SHOW_DISCONNECT_DIALOG = 2;
	private final static int HANDLER_SHOW_DOME_FAILED = 3;
	private final static int HANDLER_GET_FIRMWARE_SUCCESS = 4;
	private final static int HANDLER_GET_FIRMWARE_FAILED = 5;
	private final static int HANDLER_SHOW_RECORD_STOP_DIALOG = 6;
	private final static int HANDLER_DEVICE_NOT_SUPPORT = 7;
	/**
	 * Transport choices for two-way audio. Only the RTP_OVER_UDP branch of twowayAudioBtnOnClick
	 * sends anything.
	 */
	private static final int HTTP_POST_TCP = 1;
	
	private static final int RTP_OVER_UDP = 0;
	/**
	 * Positions in the rotate dialog's option list. They must match the order in which
	 * videoRotateOpts is filled, because RotateOptClick maps the clicked position straight to a
	 * rotate keyword.
	 */
	private final static int IDX_ROTATE_NORMAL = 0;
	private final static int IDX_ROTATE_FLIP = 1;
	private final static int IDX_ROTATE_MIRROR = 2;
	private final static int IDX_ROTATE_ROTATE = 3;
	
	private Bundle bundle;
	private IPCamInfo ipCamInfo;
	private BookmarkData ipcamSite;
	private TextView title;
	private TextView cameraInfo;
	private TextView resolutionInfo;
	private TextView firmwareInfo;
	private ChannelView drawView=null;
	private Intent intent;
	private DisplayMetrics dm;
	private HorizontalScrollView bottomBar;
	private LinearLayout domeUI;
	private ImageButton domeMenu;
	private ImageButton audioBtn;
	private ImageButton pauseBtn;
	private ImageButton recordBtn;
	private ImageButton autofocusBtn;
	private LinearLayout presetLayout;
	private RTSPClient client;
	private AudioPlayer audioPlayer=null;
	private OnvifUtility onvifUtil=null;
	private Handler handler;
	private ProgressDialog loadingDialog;
	private AsynHttpRequest loginRequest;
	/**
	 * Becomes true in afterLogin. Until then, onFailed shows login errors and onSuccess treats the
	 * next HTTP reply as the login result. After that, replies are routed by their request type.
	 */
	private boolean bLogined=false;
	private boolean bAudioEnabled=false;
	private MyApp appSetting;
	/**
	 * Cached firmware version. It is filled by FWRequestListener, or by SetFirmwareInfo in ONVIF
	 * mode, so the info panel asks the camera only while it is still null.
	 */
	private String sFwVer = null;

	private ImageButton domeTiltUp;
	private ImageButton domeTiltDown;
	private ImageButton domePanLeft;
	private ImageButton domePanRight;
	private ImageButton domeZoomin;
	private ImageButton domeZoomout;
	private ImageButton focusNearBtn;
	private ImageButton focusFarBtn;
	private ImageButton videoRotateBtn;
	private ImageButton twowayAudioBtn;
	private RelativeLayout focusItems;

	private String recordFileName;
	private long recordStartTime;
	private long recordStopTime;

    private ArrayList<Button> presetBtns = new ArrayList<Button>();
    /**
     * Button ids for the ten preset slots, in slot order. initUI reads exactly ten of them, and a
     * button's position in presetBtns becomes its preset number minus one.
     */
    private final int [] presetBtnIDs = {R.id.preset_1, R.id.preset_2, 
    										R.id.preset_3, R.id.preset_4, 
    										R.id.preset_5, R.id.preset_6,
    										R.id.preset_7, R.id.preset_8, 
    										R.id.preset_9, R.id.preset_10};
	/**
	 * Only this initializer assigns the field, so the UDP sender path is the one in use.
	 */
	private int twowayConnectType = RTP_OVER_UDP;
	/**
	 * Set when a recording is stopped within 1.5 s of starting. While it is set, recordBtnOnClick
	 * ignores clicks. Only the OK button of the too-short dialog clears it.
	 */
	private boolean bIsRecordClickTooQuick = false;
	
	//for AudioRecord
    private static AudioRecord audioRecorder;
    private int sampleRate = 8000; 
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum capture buffer for 8000 Hz mono 16-bit PCM. It is computed once when the field is
     * initialized and is then used both as the AudioRecord buffer size and as the size of each
     * read.
     */
    private int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    private byte[] audioBuffer;

    //for press home area
    private BroadcastReceiver homeAreaPressReceiver=new BroadcastReceiver() {
    	final String SYSTEM_DIALOG_REASON = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
       	 
			if (action.equals( Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) 
			{
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON);
				if(reason != null)
				{
					if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY))
					{
						appSetting.setPressHomeByActivity(true);
					}
				}
			}
		}
	};
	
	//quick connect
	private boolean bQuickConnect=false;
	private String[] videoRotateOpts = null;

	//go to the preset matching the clicked button (presets are 1-based)
	private View.OnClickListener onClickPreset = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// indexOf gives 0 to 9 for the ten preset buttons. The camera's presets start at 1,
			// hence the index + 1 below.
			int index = presetBtns.indexOf(v);
			if (((MyApp)getApplication()).isSupportConnectByOnvif()) {
				OnvifDomeAction action = new OnvifDomeAction(index + 1, ipCamInfo, onvifUtil);
				action.sendGoPreset();
			}
			else {
				IPCamDomeAction action = new IPCamDomeAction(index + 1, ipCamInfo);
				action.sendGoPreset();
			}
		}
	};

	private void initUI()
	{
		title = (TextView)findViewById(R.id.ipcam_title);
		cameraInfo = (TextView)findViewById(R.id.ipcam_cameraInfo);
		resolutionInfo = (TextView)findViewById(R.id.ipcam_resolution);
		firmwareInfo = (TextView)findViewById(R.id.ipcam_firmwareVer);
		drawView = (ChannelView)findViewById(R.id.ipcam_channelView);
		bottomBar = (HorizontalScrollView)findViewById(R.id.ipcam_bottomBar);
		domeUI = (LinearLayout)findViewById(R.id.ipcam_playerPanel);
		domeMenu = (ImageButton)findViewById(R.id.ipcam_dome);
		domeTiltUp = (ImageButton)findViewById(R.id.ipcam_DomeUp);
		domeTiltDown = (ImageButton)findViewById(R.id.ipcam_DomeDown);
		domePanLeft = (ImageButton)findViewById(R.id.ipcam_DomeLeft);
		domePanRight = (ImageButton)findViewById(R.id.ipcam_DomeRight);
		domeZoomin = (ImageButton)findViewById(R.id.ipcam_DomeZoomIn);
		domeZoomout = (ImageButton)findViewById(R.id.ipcam_DomeZoomOut);
		focusNearBtn = (ImageButton)findViewById(R.id.ipcam_focus_near);
		focusFarBtn = (ImageButton)findViewById(R.id.ipcam_focus_far);
		videoRotateBtn = (ImageButton)findViewById(R.id.ipcam_video_rotate);
		twowayAudioBtn = (ImageButton)findViewById(R.id.ipcam_twoway_audio);
		recordBtn = (ImageButton)findViewById(R.id.ipcam_record);
		focusItems = (RelativeLayout)findViewById(R.id.ipcam_focus_items);
		presetLayout = (LinearLayout)findViewById(R.id.ipcam_presetLayout);
		// The loop count matches presetBtnIDs. Each button gets the shared preset listener and is
		// stored in id order, which onClickPreset relies on.
		for(int i = 0; i < 10; i++)
		{
			Button presetBtn = (Button)findViewById(presetBtnIDs[i]);
			presetBtn.setOnClickListener(onClickPreset);
			presetBtns.add(presetBtn);
		}
		// The dome panel starts hidden. domeMenuOnClick opens it, and afterLogin shows the dome
		// button only for PTZ cameras.
		domeUI.setVisibility(View.INVISIBLE);
		// The eight pan, tilt, zoom and focus buttons use a touch listener rather than a click
		// listener. Pressing starts the movement and releasing stops it.
		domeTiltUp.setOnTouchListener(btnTouchListener);
		domeTiltDown.setOnTouchListener(btnTouchListener);
		domePanLeft.setOnTouchListener(btnTouchListener);
		domePanRight.setOnTouchListener(btnTouchListener);
		domeZoomin.setOnTouchListener(btnTouchListener);
		domeZoomout.setOnTouchListener(btnTouchListener);
		focusNearBtn.setOnTouchListener(btnTouchListener);
		focusFarBtn.setOnTouchListener(btnTouchListener);
		audioBtn = (ImageButton)findViewById(R.id.ipcam_audio);
		audioBtn.setVisibility(View.VISIBLE);
		pauseBtn = (ImageButton)findViewById(R.id.ipcam_pause);
		autofocusBtn = (ImageButton)findViewById(R.id.ipcam_autofocus);
		// Only this OEM type shows autofocus, rotation and the focus controls. Other types leave
		// them as the layout defines them.
		if(GlobalSetting.getInstance().getAppSetting().getOEMType() == 7)
		{
			autofocusBtn.setVisibility(View.VISIBLE);
			videoRotateBtn.setVisibility(View.VISIBLE);
			focusItems.setVisibility(View.VISIBLE);
		}
		if(!appSetting.isSupportRecord())
			recordBtn.setVisibility(View.INVISIBLE);
		if(!appSetting.isSupportTwowayAudio())
			twowayAudioBtn.setVisibility(View.INVISIBLE);
		// The view reports its first decoded frame through onGetFirstImage, which closes the
		// connecting dialog.
		drawView.setFirstFrameCallback(this);
		drawView.init(null);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the stream plays. requestWindowFeature must be called before
		// setContentView, otherwise the platform throws.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(  WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		                       WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		setContentView(R.layout.ipcamplayer);
		
        appSetting = (MyApp)getApplication();
		handler = new IPCamUIHandler(this);
		// The cancelable connecting dialog stays up until the first frame arrives or a failure
		// dialog replaces it.
		loadingDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Connecting), true,true);
		initUI();

		intent = getIntent();
		bundle = intent.getExtras();
		
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Orientation is judged from the pixel size, not the configuration. For example, 1080x1920
		// counts as portrait and 1920x1080 as landscape.
		boolean isPortrait = true;
		if(dm.widthPixels > dm.heightPixels)
			isPortrait = false;
		
		if(isPortrait)
			setUIPortrait();
		else
			setUILandscape();

		// The launching intent must carry the bookmark under this key, because the title and every
		// request below read it.
		ipcamSite = (BookmarkData)bundle.getSerializable("serializeBookmark");
		bQuickConnect = bundle.getBoolean("isQuickConnect", false);
		
		title.setText(ipcamSite.getName());
		
		// Login runs asynchronously. Its result arrives later through onSuccess or onFailed.
		loginIPCam();
		
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        IntentFilter homeAreaFilter=new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
        registerReceiver(homeAreaPressReceiver, homeAreaFilter);   
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dvrplayer_menu, menu);
        menu.removeItem(R.menu.dvr_config);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {    
        // Help opens a separate screen. Every other item is also reported as handled, without any
        // action.
        case R.menu.dvr_help:
        	onClickMenuHelp();
        	return true;
        default:
            return true;
        }
    }
    
	@Override protected void onStart() {
		super.onStart();
        DebugMessage.getInstance().debug(getClass().getName() + " : onStart()",8);
	}
	
    @Override protected void onRestart() {
        super.onRestart();
        DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()",8);
    }
    
    @Override protected void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(getClass().getName() + " : onResume()",8);
    }
    
    @Override protected void onPause() {
        super.onPause();
        // Only a logged-in session can be recording, so leaving the screen stops and saves any
        // recording in progress.
        if(bLogined)
        {
            DebugMessage.getInstance().debug(getClass().getName() + " : onPause()",8);
            doInterruptRecord();
        }
    }
    
    /**
     * Set by onClickBack and onBackPressed. It tells onStop that finish() is already under way.
     */
    private boolean bNormalBack = false;
    @Override protected void onStop() {
        super.onStop();
        DebugMessage.getInstance().debug(getClass().getName() + " : onStop()",8);
        // Cancels both timers and stops audio and the stream client. Unless the user left through
        // a back action (bNormalBack), the activity also finishes, so coming back means
        // reconnecting from scratch.
        if(bLogined)
        {
            timerForInfo.cancel();
            timerForCheckDisconnect.cancel();
            audioPlayer.close();
            client.stop();
            if(!bNormalBack)
                finish();
        }
    }
    
    @Override protected void onDestroy() {
    	super.onDestroy();
        DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()",8);
        
        unregisterReceiver(homeAreaPressReceiver);
        // The two-way audio sender leaves its loop and releases the microphone.
        drawView.setTwowayAudio(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// While recording, Back shows a warning instead of leaving, and the key is
				// consumed so the activity stays open.
				if (!bLogined || !(drawView.isRecordingNow()))
					bResult = super.onKeyDown(keyCode, event);
				else {
					showRecordingDialog();
					bResult = true;
				}
				break;
	
			default:
				bResult = super.onKeyDown(keyCode, event);
				break;
		}
		return bResult;
	}
	
	private void loginIPCam()
	{
		// With ONVIF, OnvifUtility logs in and reports through onSuccess with TYPE_STREAM_URI or
		// TYPE_DEVICE_INFO. Otherwise one authenticated GET lists the camera's PTZ, RTSP port and
		// product properties, and its reply text is parsed by IPCamInfo.setInfoByLoginResult.
		if(appSetting.isSupportConnectByOnvif()) {
			onvifUtil = new OnvifUtility(this);
			if (appSetting.getOEMType() == 8) {
				onvifUtil.setIsCustomizeHoneyWell(true);
			}
			onvifUtil.SetHostInfo(ipcamSite.getUsername(), ipcamSite.getPassword(),
								  ipcamSite.getAddress(), ipcamSite.getPort());
			onvifUtil.Login();
		}
		else {
			loginRequest = new AsynHttpRequest(this);
			HttpHost host = new HttpHost(ipcamSite.getAddress(), ipcamSite.getPort());
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ipcamSite.getUsername(), ipcamSite.getPassword());
			HttpGet cmd = new HttpGet("cgi-bin/admin/param.cgi?action=list&group=Properties.PTZ.PTZ&group=Network.RTSP.Port&group=Brand.ProdNbr");
			loginRequest.initWithArgs(host, credentials, cmd);
			loginRequest.start();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-reads the display size after rotation and relays out the video for the new
		// orientation.
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	boolean isPortrait = true;
    	if(dm.widthPixels > dm.heightPixels)
    		isPortrait = false;
		
		if(isPortrait)
			setUIPortrait();
		else
			setUILandscape();
	}
	
	private void setUIPortrait()
	{
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		//update size
    	int displayWidth = dm.widthPixels;
    	// Gives a 4:3 frame across the full width. The division happens first in integers: a
    	// 1080-pixel width gives 270 * 3 = 810, and a 1078-pixel width gives 269 * 3 = 807.
    	int displayHeight = dm.widthPixels/4*3;
    	DebugMessage.getInstance().debug("displayHeight is " + displayHeight,1);
        LinearLayout.LayoutParams newlayout = new LinearLayout.LayoutParams(displayWidth,displayHeight);
        //set new Layout ( Width, Height ) 
        drawView.setLayoutParams(newlayout); 
		 
        //show bottom bar
        bottomBar.setVisibility(View.VISIBLE);
	}
	
	private void setUILandscape()
	{
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		DebugMessage.getInstance().debug("screen width is " + dm.widthPixels + ", screen height is " + dm.heightPixels,1);
		//update size
    	int displayWidth = dm.widthPixels;
    	// In landscape the video fills the height left under the title bar. The dome panel, bottom
    	// bar and info texts are hidden so they do not cover it.
    	int displayHeight = dm.heightPixels - title.getHeight();
    	DebugMessage.getInstance().debug("displayHeight is " + displayHeight,1);

        LinearLayout.LayoutParams newlayout = new LinearLayout.LayoutParams(displayWidth,displayHeight);
        //set new Layout ( Width, Height ) 
        drawView.setLayoutParams(newlayout);
        
        //close dome & bottom bar
        domeUI.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        
        //close information text view
        if(cameraInfo.getVisibility() == View.VISIBLE)
        {
    		cameraInfo.setVisibility(View.INVISIBLE);
    		resolutionInfo.setVisibility(View.INVISIBLE);
    		firmwareInfo.setVisibility(View.INVISIBLE);
        }
	}
	
	private void onClickMenuHelp()
	{
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
	}
	
	public void snapshotOnClick(View view)
	{
		// The millisecond timestamp keeps successive snapshot names distinct.
		String fileName = "ipcam-"+System.currentTimeMillis()+".jpg";
		DebugMessage.getInstance().debug(fileName,4);
		drawView.saveSnapShot(fileName);
	}
	
	public void domeMenuOnClick(View view)
	{
		// If either the dome pad or the preset row is showing, both are hidden. Otherwise only the
		// dome pad opens.
		if(domeUI.getVisibility() == View.VISIBLE || presetLayout.getVisibility() == View.VISIBLE)
			{
			domeUI.setVisibility(View.GONE);
		presetLayout.setVisibility(View.GONE);
			}
		else
			domeUI.setVisibility(View.VISIBLE);
	}
	
	public void audioBtnOnClick(View view)
	{
		// Audio toggling is ignored while frozen and before login has made the stream client. Any
		// recording in progress is stopped when the audio state changes.
		if (!drawView.isPause() && client != null) {
            bAudioEnabled = !bAudioEnabled;
            client.enableAudio(bAudioEnabled, 0);
            
            if (bAudioEnabled) {
            	audioBtn.setImageResource(R.drawable.audio_on);
            	audioPlayer.play();
            }
            else {
            	audioBtn.setImageResource(R.drawable.audio_off);
            	audioPlayer.pause();
            }
			if (drawView.isRecord()) doInterruptRecord();
            drawView.setAudioStatus(bAudioEnabled);
		}
	}
	
	public void infoBtnOnClick(View view)
	{
		// The info panel toggles on the camera-info text. The firmware line is fetched once and
		// later reuses sFwVer.
		if(cameraInfo.getVisibility() == View.INVISIBLE)
		{
			cameraInfo.setVisibility(View.VISIBLE);
			resolutionInfo.setVisibility(View.VISIBLE);
			if(sFwVer == null) {
				AsynHttpRequest getFwRequest = new AsynHttpRequest(new FWRequestListener());
				HttpHost host = new HttpHost(ipcamSite.getAddress(), ipcamSite.getPort());
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ipcamSite.getUsername(), ipcamSite.getPassword());
				HttpGet cmd = new HttpGet("cgi-bin/admin/param.cgi?action=list&group=Properties.Firmware.Version");
				getFwRequest.initWithArgs(host, credentials, cmd);
				getFwRequest.start();
			}
			else
				onGetFirmwareSuccess();
			firmwareInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			cameraInfo.setVisibility(View.INVISIBLE);
			resolutionInfo.setVisibility(View.INVISIBLE);
			firmwareInfo.setVisibility(View.INVISIBLE);
		}
	}

	public void SetFirmwareInfo(String FWVer) {
		sFwVer = FWVer;
	}

	private void onGetFirmwareSuccess()
	{
		// Runs on the UI thread through the handler, after sFwVer has been set.
		firmwareInfo.setText(getResources().getString(R.string.Text_Firmware) + sFwVer);
	}
	
	private void onGetFirmwareFailed()
	{
		firmwareInfo.setText(getResources().getString(R.string.Text_Firmware_failed));
	}

	public void pauseBtnOnClick(View view)
	{
		// Freezing or unfreezing first stops and saves any recording in progress.
		if(drawView.isRecord())
			doInterruptRecord();
		
		if(drawView.isPause())
		{
			pauseBtn.setImageResource(R.drawable.freeze_off);
			drawView.setPause(false);
			// bAudioEnabled is left as it is, so audio stops while frozen and resumes on unfreeze
			// only if the user had it on.
			if(bAudioEnabled)
			{
				client.enableAudio(bAudioEnabled, 0);
				audioPlayer.play();
			}
		}
		else
		{
			pauseBtn.setImageResource(R.drawable.freeze_on);
			drawView.setPause(true);
			if(bAudioEnabled)
			{
				client.enableAudio(false, 0);
				audioPlayer.pause();
			}
		}	
	}

	public void recordBtnOnClick(View view)
	{
		if(drawView.isPause()){
			Toast.makeText(this, "Stream has been paused.", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Click timing: the first click stores the start time while stop is still older, so
			// stop >= start fails and recording starts. A second click within 1500 ms stores stop
			// = start + at most 1500 and takes the too-quick branch. Because a new start is always
			// later than the previous stop, a fresh start never trips the check.
			if(!bIsRecordClickTooQuick){
				if(drawView.isRecord())	recordStopTime  = System.currentTimeMillis();
				else recordStartTime  = System.currentTimeMillis();
				
				if(recordStopTime - recordStartTime <= 1500 && recordStopTime >= recordStartTime){
					bIsRecordClickTooQuick = true;
					doInterruptRecord();
				} else {
					if(drawView.isRecord()){
						doInterruptRecord();
						updateRecordFolder();
					} else {
						// The button switches to its stop image before the free-space check. Both
						// dialog outcomes call setRecord, not doStartRecord, when the user
						// declines.
						recordBtn.setImageResource(R.drawable.norecord);
						drawView.recordStart(this);
					    
						long availSize = readSDCardAvailSize();
						// Sizes are in KB. Above 51200 KB (50 MB) recording starts at once.
						// Between 10240 KB and 51200 KB the user is warned and may continue. At
						// 10240 KB or less, including the 0 returned for unmounted storage,
						// recording is refused.
						if(availSize <= 50 * 1024 && availSize > 10 *1024){
							Log.d("record", "avail size is lower than threshold.");
							
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getResources().getText(R.string.Text_Warning));
							builder.setMessage(getResources().getText(R.string.Text_SDSize_Insufficient));
							// The positive button is labelled Cancel and the negative one OK, so
							// accepting the warning starts the recording.
							builder.setPositiveButton(getResources().getText(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									drawView.setRecord(false);
								}
							});
							builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									doStartRecord();
								}
							});
							builder.show();
							if(loadingDialog.isShowing())
								loadingDialog.dismiss();
							
						} else if(availSize <= 10 * 1024){
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getResources().getText(R.string.Text_Warning));
							builder.setMessage(getResources().getText(R.string.Text_SDSize_Stop));
							builder.setPositiveButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									drawView.setRecord(false);
								}
							});
							builder.show();
							if(loadingDialog.isShowing())
								loadingDialog.dismiss();
							
						} else {
							doStartRecord();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Computes free external storage in KB as block size * available blocks / 1024. For example,
	 * 4096-byte blocks with 25,600 free give 102,400 KB. It returns 0 when the storage is not
	 * mounted.
	 */
	private long readSDCardAvailSize(){
		String state = Environment.getExternalStorageState();
		long blockSize = 0;
		long availCount = 0;
		if(Environment.MEDIA_MOUNTED.equals(state)){
		    File sdcardDir = Environment.getExternalStorageDirectory();
		    StatFs sf = new StatFs(sdcardDir.getPath());
		    blockSize = sf.getBlockSize();
		    long blockCount = sf.getBlockCount();
		    availCount = sf.getAvailableBlocks();
		    Log.d("record", "block size:" + blockSize + ",block number:" + blockCount + ",total sd card size:" + blockSize * blockCount / 1024 + "KB");
		    Log.d("record", "available block number:" + availCount + ",remain size:" + availCount * blockSize / 1024 + "KB");
		}
		return (blockSize * availCount / 1024);
	}

	/**
	 * Names the recording after the site plus a local yyyyMMddHHmmss timestamp, for example
	 * "Site-" followed by 14 digits. updateRecordFolder later rebuilds the saved file's path from
	 * this same name.
	 */
	private void doStartRecord(){
		Date date = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
		recordFileName = ipcamSite.getName() + "-" + dateFormat.format(date);
		DebugMessage.getInstance().debug(recordFileName,4);
		drawView.setRecordFileName(recordFileName);
		drawView.setRecord(true);
		Toast.makeText(this, "Start Record!", Toast.LENGTH_SHORT).show();
	}
	
	public void twowayAudioBtnOnClick(View view)
	{	
		// The button toggles the flag on drawView. That flag is also the loop condition of the
		// sender thread.
		if (drawView.isTwowayAudio()) {
			Log.d("1212", "Click twoway-audio button, STOP AUDIO.");
			// The sender loop leaves on its next check and then stops and releases the recorder.
			drawView.setTwowayAudio(false);
		}
		else if (client != null) {
			Log.d("1212", "Click twoway-audio button, START AUDIO.");
			drawView.setTwowayAudio(true);
			
			if (twowayConnectType == RTP_OVER_UDP)			
			{
				Thread audioThread = new Thread(new Runnable(){
					DatagramSocket socket;
					DatagramPacket packet;
					@Override
					public void run() {
			            // The buffer and recorder are created on the worker thread, so microphone
			            // capture never blocks the UI.
			            audioBuffer = new byte[minBufSize];
			            
			            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufSize);
			            audioRecorder.startRecording();

			            while (drawView.isTwowayAudio()){
			                // Each pass hands a copy of the captured PCM to the client, then sends
			                // whatever packet drawView holds, addressed to the camera's host and
			                // the audio port reported by drawView.
			                int bufferReadResult = audioRecorder.read(audioBuffer, 0, audioBuffer.length);
			                
			                byte[] tmpBuf = new byte[bufferReadResult];
			                System.arraycopy(audioBuffer, 0, tmpBuf, 0, bufferReadResult);

			                client.twowayAudio(tmpBuf, client.getSiteIndex());
			                
			                InetAddress destination = null;
			                try {
			                	// The host is resolved on every pass. If resolution fails, that
			                	// pass sends nothing and capture goes on.
			                	destination = InetAddress.getByName(ipcamSite.getAddress());
			                } catch(UnknownHostException ex) {
			                	continue;
			                }
			  			  	int port = drawView.getAudioPortNum();
			                byte[] audioBuf = drawView.getAudioBuf();
			                int audioBufSize = drawView.getAudioBufSize();
			                	
			                packet = new DatagramPacket(audioBuf, audioBufSize, destination, port);
		                	socket = null;
		                	try {
		                		// A new socket per packet is closed in finally, so a failed send
		                		// leaks no socket and does not end the loop.
		                		socket = new DatagramSocket();
		                		socket.send(packet);
		                	} catch (IOException e) {
		                		
		                	} finally {
		                		if (socket != null)
		                			socket.close();
		                	}
			            }
			            // Reached once the flag turns false, from the button, or from onDestroy.
			            // Only then is the microphone freed.
			            audioRecorder.stop();
			            audioRecorder.release();
					}		
				});
				audioThread.start();
			}
			else if (twowayConnectType == HTTP_POST_TCP)
			{
				
			}
		}
	}
	
	public void videoRotateOnClick(View view) {
		AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(this);
		optionsBuilder.setTitle(getResources().getString(R.string.Text_Video_Rotate));
		// Built on first use from string resources, in the IDX_ROTATE_* order.
		if (videoRotateOpts == null) {
			videoRotateOpts = new String[4];
			videoRotateOpts[0] = getResources().getString(R.string.Text_Rotate_Normal);
			videoRotateOpts[1] = getResources().getString(R.string.Text_Rotate_Flip);
			videoRotateOpts[2] = getResources().getString(R.string.Text_Rotate_Mirror);
			videoRotateOpts[3] = getResources().getString(R.string.Text_Rotate_Rotate);
		}
		
		optionsBuilder.setItems(videoRotateOpts, RotateOptClick);
		optionsBuilder.setNegativeButton(getResources().getText(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		optionsBuilder.show();
	}
	
    private DialogInterface.OnClickListener RotateOptClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Sends a single GET with the chosen rotate keyword. Positions outside the four known
			// ones fall back to "normal".
			AsynHttpRequest changeRotateRequest = new AsynHttpRequest(IPCamPlayerActivity.this);
			HttpHost host = new HttpHost(ipcamSite.getAddress(), ipcamSite.getPort());
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ipcamSite.getUsername(), ipcamSite.getPassword());
			StringBuffer sCmd = new StringBuffer();
			sCmd.append("cgi-bin/videoctrl.cgi?rotate=");
			
			switch (which) {
			case IDX_ROTATE_FLIP:
				sCmd.append("flip");
				break;
			case IDX_ROTATE_MIRROR:
				sCmd.append("mirror");
				break;
			case IDX_ROTATE_ROTATE:
				sCmd.append("rotate");
				break;
				
			case IDX_ROTATE_NORMAL:
			default:
				sCmd.append("normal");
				break;	
			}
			
			HttpGet cmd = new HttpGet(sCmd.toString());
			changeRotateRequest.initWithArgs(host, credentials, cmd);
			changeRotateRequest.start();
		}
    };

    public void onClickPresetBtn(View view)
    {
    	// Toggles between the preset row and the dome pad, so only one of them shows at a time.
    	if(presetLayout.getVisibility() == View.VISIBLE)
    	{
    		presetLayout.setVisibility(View.GONE);
    		domeUI.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		presetLayout.setVisibility(View.VISIBLE);
    		domeUI.setVisibility(View.GONE);
    	}
    }

	private boolean bPushAF = false;
	public void onClickAutoFocusBtn(View view)
    {
		// bPushAF comes from the PTZ info query of the HTTP login path and stays false for ONVIF
		// sessions.
		if (appSetting.isSupportConnectByOnvif()) {
			OnvifDomeAction action = new OnvifDomeAction(bPushAF, ipCamInfo, onvifUtil);
			action.sendAutoFocus();	
		}
		else {
	    	IPCamDomeAction action = new IPCamDomeAction(bPushAF, ipCamInfo);
			action.sendAutoFocus();
		}
    }
    
    public void onClickBack(View view)
    {
    	// Leaving during a recording is blocked with a warning, matching the Back-key rule in
    	// onKeyDown.
    	if(drawView.isRecordingNow())
		{
    		showRecordingDialog();
		}
		else
		{
			bNormalBack = true;
			finish();
		}
    }
    
    @Override
    public void onBackPressed() {
    	// super finishes the activity. The flag is set before onStop runs, so onStop does not call
    	// finish() a second time.
    	super.onBackPressed();
    	bNormalBack = true;
    }
    
	@Override public void onSuccess(int type, String result) {
		// A reply that arrives after the user has left starts nothing.
		if (isFinishing())
			return;
		// ONVIF replies are routed by type: the stream URI completes login, and the device info
		// carries the firmware version.
		if (appSetting.isSupportConnectByOnvif()) {
			switch (type) {
			case OnvifUtility.TYPE_STREAM_URI:
				afterLogin(result);
				break;

			case OnvifUtility.TYPE_DEVICE_INFO:
				SetFirmwareInfo(result);
				break;
			}
		}
		else {
			// On the HTTP path, the first success is the login reply whatever its type. It asks
			// for the camera clock (type 22), completes login, then asks for PTZ info (type 21).
			// Later replies are matched by these tags.
			if (!bLogined) {
				initTimeZoneOffset();
				afterLogin(result);
				
				AsynHttpRequest queryAF = new AsynHttpRequest(this);
				HttpHost host = new HttpHost(ipcamSite.getAddress(), ipcamSite.getPort());
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ipcamSite.getUsername(), ipcamSite.getPassword());
				HttpGet cmd = new HttpGet("cgi-bin/com/ptz.cgi?info=1");
				queryAF.initWithArgs(host, credentials, cmd, 21, null);
				queryAF.start();
			}
			else if (type == 21)
			{
				// A PTZ info reply that mentions "pushaf" switches the autofocus command into push
				// mode.
				if (result.contains("pushaf")) {
					System.out.println("pushaf");
					bPushAF = true;
				}
			}
			else if(type == 22) {
	        	// The camera clock is parsed in US format and the phone's current time is
	        	// subtracted. For example, a camera one hour ahead gives an offset of 3,600,000
	        	// ms. An unparseable reply leaves the offset unchanged.
	        	SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);
	        	try {
	        		long currentShowTime = System.currentTimeMillis();
	        		Date date = format.parse(result);
	        		long time = date.getTime();
	        		time -= currentShowTime;
	        		drawView.setTimeZoneOffset(time);
	        	} catch (ParseException e) {
	        		Log.d("1212", e.toString());
	        	}
			}
		}
	}
	
	private void afterLogin(String sResult) {
		bLogined = true;
		ipCamInfo = new IPCamInfo();

		// With ONVIF, PTZ support, the stream URI, the codec and the clock offset come from the
		// OnvifUtility session. Otherwise they are parsed from the CGI reply. The address and
		// credentials are copied from the bookmark in both cases.
		if (appSetting.isSupportConnectByOnvif()) {
			ipCamInfo.SetConnectByOnvif(true);
			ipCamInfo.SetSupportPTZ(onvifUtil.isSupportPTZ());
			ipCamInfo.SetStreamUri(sResult, onvifUtil.GetCurrentStreamCodec());
			drawView.setTimeZoneOffset(onvifUtil.GetTimeZoneOffset());
		}
		else {
			ipCamInfo.setInfoByLoginResult(sResult);
		}
		ipCamInfo.setNetAddr(ipcamSite.getAddress());
		ipCamInfo.setNetPort(ipcamSite.getPort());
		ipCamInfo.setUsername(ipcamSite.getUsername());
		ipCamInfo.setPassword(ipcamSite.getPassword());
		
		if(ipCamInfo.isSupportPTZ())
		{
			// post hands the visibility change to the dome button's UI thread, so it is applied
			// there whichever thread runs afterLogin.
			domeMenu.post(new Runnable(){
				public void run() {
					domeMenu.setVisibility(View.VISIBLE);
				}
			});
		}

		audioPlayer = new AudioPlayer();
		// The client decodes into drawView and plays audio through audioPlayer. It runs on its own
		// maximum-priority thread until onStop calls client.stop().
		client = new RTSPClient(drawView, audioPlayer, 0);
		client.initWithInfo(ipCamInfo);
		client.setFullScreen(0, true);
		Thread t = new Thread(client);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		// Statistics refresh about once a second after a 1 s delay. Stall checks start after 20 s,
		// giving the first frames time to arrive, and then repeat every 10 s.
		timerForInfo.schedule(new InfoTimerTask(), 1000, 990);
		timerForCheckDisconnect.schedule(new CheckDisConnectTask(), 20*1000, 10*1000);
	}

	@Override public void onFailed(int type, int resultCode) {
		// Failures after login, or after the user has left, are ignored here. Dome failures arrive
		// through the separate no-argument onFailed.
		if(!bLogined && !isFinishing())
		{
			switch (type) {				
			case OnvifUtility.TYPE_DEVICE_INFO:
				// "Not supported" gets its own dialog; other firmware failures only mark the
				// version as unavailable.
				if (resultCode == ErrorEnum.ERROR_UNSUPPORT.ordinal())
					handler.sendEmptyMessage(HANDLER_DEVICE_NOT_SUPPORT);
				else
					handler.sendEmptyMessage(HANDLER_GET_FIRMWARE_FAILED);
				break;
				
			default:
				// Any other login failure leads to the login-failed dialog, which closes the
				// activity.
				Message msg = new Message();
		        msg.what = HANDLER_SHOW_FAIL_DIALOG;
		        handler.sendMessage(msg);
				break;
			}
		}
	}
	
	/**
	 * Handles the firmware query from infoBtnOnClick only. It writes sFwVer and then posts to the
	 * handler, so the text is updated on the UI thread.
	 */
	private class FWRequestListener implements IHttpRequestCallback
	{
		@Override public void onSuccess(int type, String result) {
			final String findStr = "Properties.Firmware.Version";
			int findIdx = result.indexOf(findStr);
			if(findIdx != -1)
			{
				// Skips the key and the one separator character after it, then removes CR and LF.
				// For example, "Properties.Firmware.Version=X\r\n" yields "X".
				sFwVer = result.substring(findStr.length()+findIdx+1);
				sFwVer = sFwVer.replaceAll("(\r|\n)", "");
				handler.sendEmptyMessage(HANDLER_GET_FIRMWARE_SUCCESS);
			}
			else
				onFailed(0, 0);
		}

		@Override public void onFailed(int type, int resultCode) {
			handler.sendEmptyMessage(HANDLER_GET_FIRMWARE_FAILED);
		}

		@Override public void onGetCookieStore(CookieStore cookie) {
			
		}
		
		@Override public void needToGetCompany() {
			
		}
	}
		
	private void sendDomeCommandWhenDown(View touchedView)
	{
		// Only one dome action may be in flight. domeAction is cleared again by onSuccessStop,
		// onFailed or showDomeFailed.
		if(domeAction != null)
		{
			Toast.makeText(this, getResources().getText(R.string.Text_Request_Processing), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Maps the touched button to its movement. A view not listed keeps the initial
		// DOME_MOVE_UP.
		DomeActionEnum iDomeDirect = DomeActionEnum.DOME_MOVE_UP;
		if(touchedView == domeTiltUp)
			iDomeDirect = DomeActionEnum.DOME_MOVE_UP;
		else if(touchedView == domeTiltDown)
			iDomeDirect = DomeActionEnum.DOME_MOVE_DOWN;
		else if(touchedView == domePanLeft)
			iDomeDirect = DomeActionEnum.DOME_MOVE_LEFT;
		else if(touchedView == domePanRight)
			iDomeDirect = DomeActionEnum.DOME_MOVE_RIGHT;
		else if(touchedView == domeZoomin)
			iDomeDirect = DomeActionEnum.DOME_ZOOM_IN;
		else if(touchedView == domeZoomout)
			iDomeDirect = DomeActionEnum.DOME_ZOOM_OUT;
		else if(touchedView == focusNearBtn)
			iDomeDirect = DomeActionEnum.DOME_FOCUS_NEAR;
		else if(touchedView == focusFarBtn)
			iDomeDirect = DomeActionEnum.DOME_FOCUS_FAR;
		ImageButton filterColorBtn = (ImageButton)touchedView;
		// A translucent red tint marks the held button until release clears it.
		filterColorBtn.setColorFilter(Color.argb(150, 255, 0, 0));

		if (appSetting.isSupportConnectByOnvif()) {
			// OnvifDomeAction is stored in the IPCamDomeAction field, so it is a subtype of it,
			// and both paths report back through this activity's dome callbacks.
			domeAction = new OnvifDomeAction(iDomeDirect, ipCamInfo, this, onvifUtil);
			domeAction.sendStart();
		}
		else {
			domeAction = new IPCamDomeAction(iDomeDirect, ipCamInfo, this);
			domeAction.sendStart();
		}
	}
	
	private void sendDomeCommandWhenUp(View touchedView)
	{
		// A release only sends a stop when a start was actually issued. If the press was refused
		// because another action was busy, there is nothing to stop.
		if(domeAction != null)
		{
			ImageButton filterColorBtn = (ImageButton)touchedView;
			filterColorBtn.setColorFilter(null);
			domeAction.sendStop();
		}
	}
	
	private View.OnTouchListener btnTouchListener=new View.OnTouchListener() {
		@Override public boolean onTouch(View touchedView, MotionEvent touchEvent) {
			switch (touchEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					sendDomeCommandWhenDown(touchedView);
					break;
				case MotionEvent.ACTION_UP:
					sendDomeCommandWhenUp(touchedView);
					// The listener consumes every event, so performClick is called by hand to keep
					// click accessibility working.
					touchedView.performClick();
					break;
				case MotionEvent.ACTION_CANCEL:
					sendDomeCommandWhenUp(touchedView);
					break;
			}
			// Returning true keeps receiving the UP or CANCEL of the same gesture, which is what
			// stops the movement.
			return true;
		}
	};   

	/**
	 * Shows a result dialog whose OK button closes the activity, and removes the connecting dialog
	 * if it is still showing.
	 */
	private void showAutoLeaveDialog(String msg)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.Text_RESULT));
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getText(R.string.Btn_OK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
        		finish();
            }
        });
        builder.show();
        if(loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
	
	
	private void showLoginFailedDialog()
	{
		String msg = "";
		// Quick-connect sessions get their own message. Saved bookmarks ask the user to check the
		// settings.
		if(bQuickConnect)
			msg = getResources().getString(R.string.Text_Quick_Connect_Failed);
		else
			msg = getResources().getString(R.string.Text_Check_Settings);
		
		showAutoLeaveDialog(msg);
	}
	
	private void showDisconnectDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(getResources().getText(R.string.Text_Check_Settings));
        builder.setPositiveButton(getResources().getText(R.string.Btn_OK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
        		finish();
            }
        });
        builder.show();
        if(loadingDialog.isShowing())
			loadingDialog.dismiss();
	}
	
	 /**
	  * Runs on the Timer's thread, so it only posts a message, and updateInfo touches the views on
	  * the UI thread.
	  */
	 public class InfoTimerTask extends TimerTask {
	    	@Override public void run() {
	            Message msg = new Message();
	            msg.what = HANDLER_UPDATE_INFO;
	            handler.sendMessage(msg);
	    	}
	 }
	 
	 private Timer timerForInfo  = new Timer();
	 
	 private class CheckDisConnectTask extends TimerTask {
			@Override public void run(){
				long nowTime = System.currentTimeMillis();
				// Fires when no frame has been drawn for 10 s or more. It posts the disconnect
				// dialog once and cancels itself so the dialog is not repeated.
				if(nowTime - drawView.getLastFrameTime() >= 10*1000)
				{
    				Message msg = new Message();
    				msg.what = HANDLER_SHOW_DISCONNECT_DIALOG;
    				handler.sendMessage(msg);
    				cancel();
				}
			}
	 }
	 
	 private Timer timerForCheckDisconnect = new Timer();
	 
	 private void updateInfo()
	 {
		StringBuffer infoString = new StringBuffer(getResources().getString(R.string.Text_FPS));
		infoString.append(drawView.getDrawFramesPerSec());
		infoString.append("    "+getResources().getString(R.string.Text_Format));
		// Codec types 0, 1 and 2 are named. Any other value leaves the format text empty after the
		// label.
		switch(drawView.getCodecType())
		{
		case 0:
			infoString.append("MJPEG");
			break;
		case 1:
			infoString.append("MPEG4");
			break;
		case 2:
 			infoString.append("H264");
			break;
		}
		cameraInfo.setText(infoString.toString());
		resolutionInfo.setText(getResources().getString(R.string.Text_Resolution)+drawView.getDecodedWidth()+"x"+drawView.getDecodedHeight());
	 }
	 
	 /**
	  * The dome action currently in flight, or null when a new press may start one.
	  */
	 private IPCamDomeAction domeAction=null;
	@Override public void onSuccessStop() {
		domeAction = null;
	}

	@Override public void onFailed() {
		domeAction = null;
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DOME_FAILED;
		handler.sendMessage(msg);
	}
	
	private void showDomeFailed()
	{
		Toast.makeText(this, getResources().getText(R.string.Text_Failed_to_Request), Toast.LENGTH_SHORT).show();
		domeAction = null;
	}
	
	private void showRecordStopDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Text_Warning));
		builder.setMessage(getResources().getString(R.string.Text_Force_Stop));
        builder.setPositiveButton(getResources().getString(R.string.Btn_OK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
            }
        });
        builder.show();
	}
	
	private void showNotSupportDialog()
	{
		String msg = getResources().getString(R.string.Text_err_msg_10);
		showAutoLeaveDialog(msg);
	}
	
	private void doInterruptRecord() {
		// Does nothing unless recording. Recording is switched off before recordStream() is
		// called, and the too-short dialog appears only if drawView reports the clip as too short.
		if (drawView.isRecord()) {		
			recordBtn.setImageResource(R.drawable.record);
			Toast.makeText(this, "Stop Record!", Toast.LENGTH_SHORT).show();
			drawView.setRecord(false);
			drawView.recordStream();
			if (drawView.isRecordTimeTooShort()) {
				showRecordTooShortDialog();
			}
		}		
	}	

	private void initTimeZoneOffset() {
		// Builds an absolute URL from the bookmark address, while the host and credentials still
		// come from the bookmark. The reply returns tagged 22 and is handled in onSuccess.
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(ipcamSite.getAddress() + "/cgi-bin/admin/date.cgi?action=get");
		AsynHttpRequest request = new AsynHttpRequest(this);
		HttpHost host = new HttpHost(ipcamSite.getAddress(), ipcamSite.getPort());
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ipcamSite.getUsername(), ipcamSite.getPassword());
		HttpGet cmd = new HttpGet(sURLBuffer.toString());
		request.initWithArgs(host, credentials, cmd, 22, null);
		request.start();
	}
	
	@Override
	public void onSDCardFull() {
		// Posted through the handler because the callback comes from outside the UI flow. The
		// dialog is only informational.
		Message msg = new Message();
		msg.what = HANDLER_SHOW_RECORD_STOP_DIALOG;
		handler.sendMessage(msg);
	}

	private void showRecordingDialog () {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(R.string.Text_Recording));
		builder.setNegativeButton(getResources().getText(R.string.Btn_OK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
            }
        });
		builder.show();
	}
	
	private void showRecordTooShortDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		// The dialog is not cancelable, so its OK button is the only thing that clears
		// bIsRecordClickTooQuick and lets the record button work again.
		builder.setCancelable(false);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(R.string.Text_Record_Time_Too_Short));
		builder.setNegativeButton(getResources().getText(R.string.Btn_OK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
            	bIsRecordClickTooQuick = false;
            }
        });
		builder.show();
	}
	
	private void updateRecordFolder() {
	   String recordDir = "DroidGuard-Record";
	   File sdCard = Environment.getExternalStoragePublicDirectory(
	           Environment.DIRECTORY_PICTURES);
	   // Rebuilds the recording's path under the public Pictures folder from recordFileName.
	   // Scanning it makes the new .mp4 appear in media apps.
	   String path = sdCard + "/" + recordDir + "/" + recordFileName +".mp4";

	   MediaScannerConnection.scanFile(this, new String[] {path}, null,
	           new MediaScannerConnection.OnScanCompletedListener() {
	        public void onScanCompleted(String path, Uri uri) {
	            Log.d("record", String.format("Scanned path %s -> URI = %s", 
	                               path, uri.toString()));
	       }
	   });
	}
		
	@Override public void onGetCookieStore(CookieStore cookie) {
		
	}

    /**
     * Holds the activity weakly, so pending timer or network messages do not keep a closed
     * activity in memory. It is created on the main thread in onCreate, so every case runs on the
     * UI thread.
     */
    static class IPCamUIHandler extends Handler {
		WeakReference<IPCamPlayerActivity> mTarget;
		
		IPCamUIHandler(IPCamPlayerActivity target) {
			mTarget = new WeakReference<IPCamPlayerActivity>(target);
		}
		
		@Override public void handleMessage(Message message) {
			// Each case calls back into the activity, one UI method per message code.
			final IPCamPlayerActivity target = mTarget.get();
            
			switch (message.what) {
			case HANDLER_SHOW_FAIL_DIALOG:
				target.showLoginFailedDialog();
				break;

			case HANDLER_UPDATE_INFO:
				target.updateInfo();
				break;			
				
			case HANDLER_SHOW_DISCONNECT_DIALOG:
				target.showDisconnectDialog();
				break;

		    case HANDLER_SHOW_DOME_FAILED:
		    	target.showDomeFailed();
		    	break;
		    	
		    case HANDLER_GET_FIRMWARE_SUCCESS:
		    	target.onGetFirmwareSuccess();
		    	break;
		    case HANDLER_GET_FIRMWARE_FAILED:
		    	target.onGetFirmwareFailed();
		    	break;
		    	
		    case HANDLER_SHOW_RECORD_STOP_DIALOG:
		    	target.showRecordStopDialog();
		    	break;
		    	
		    case HANDLER_DEVICE_NOT_SUPPORT:
		    	target.showNotSupportDialog();
		    	break;
			}
		}
	}
		
	@Override
	public void needToGetCompany() {
		
	}

	@Override
	public void onGetFirstImage(Bitmap bitmap) {
		if(loadingDialog.isShowing())
			loadingDialog.dismiss();
		
		// From the first frame on, the view may set its own scale.
		drawView.setAutoSetScaleListener(true);
		
		// The first frame is stored once per site as a PNG thumbnail in private app storage, keyed
		// by the bookmark's RID. An existing file is kept. The quality value has no effect on PNG,
		// which is lossless.
		String fileName = "site_" + ipcamSite.getRID() + ".png";
		File imgFile = getBaseContext().getFileStreamPath(fileName);
		if(!imgFile.exists()) {
			try{
				FileOutputStream fs = openFileOutput(fileName, 0);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fs);
				fs.flush();
				fs.close();
			} catch (Exception e){
				e.printStackTrace();
			}	
		}
	}
}
