/*
 * Scans camera frames for a single QR code that names a device address, a port and an encoded
 * account. It then looks up the device's MAC over HTTP, decodes the username and password from it,
 * and returns address, port and account as the activity result. previewCB feeds each frame to the
 * zbar scanner, and a new code goes through scanContentParse, which resets the shared flags,
 * cancels earlier lookups and starts getDeviceMAC. onSuccess and onFailed record the outcome of
 * the lookup. The scan button then finishes at once, shows the failure dialog, or shows a loading
 * dialog that the later callback closes before finishing. The camera is released in onPause and
 * reopened with a fresh preview in onResume.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.StringParser;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.view.CameraPreview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class QRcodeScanActivity extends Activity implements IHttpRequestCallback
	{

		/**
		 * Loads the native iconv library once, when the class is first used, before any scanner
		 * exists.
		 */
		static
			{
				System.loadLibrary("iconv");
			}

		private static final int	HANDLER_SHOW_GET_MAC_FAIL_DIALOG	= 0;

		private static final boolean	bAlwaysScanningMode					= true;

		/**
		 * Drives the repeating auto-focus loop; created in onCreate, so its posts run on the main
		 * thread.
		 */
		private Handler				autoFocusHandler;
		Vibrator					scanVibrator;
		ImageScanner				scanner;

		TextView					scanText;
		Button						scanButton;
		private CameraPreview		mPreview;
		private Camera				mCamera;
		/**
		 * Cleared when the camera is released; doAutoFocus calls autoFocus only while it is true.
		 */
		private boolean				previewing							= true;
		private String				qrcodeInfo;										// encrypt
																					// string
		private String				deviceMAC;

		// information return by QRcode
		private String				address;
		private String				admin;
		private String				password;
		private String				port;
		/**
		 * Last code content seen, so the same code in later frames is not parsed again.
		 */
		private String				preQRcontent;

		// control flags
		private boolean				bOnClickScanBtn						= false;
		/**
		 * Set when the MAC lookup ends, whether it succeeded or failed.
		 */
		private boolean				bOnSendCmdGetMACFinished			= false;
		/**
		 * Set when a result arrives while the loading dialog shows, meaning the user already
		 * pressed the button and the result itself must finish the activity.
		 */
		private boolean				bDirectScanFinished					= false;
		/**
		 * Set on a failed lookup; the scan button then shows the failure dialog instead of
		 * returning.
		 */
		private boolean				bGetMACfail							= false;

		// valuable for scan always mode
		private Handler				handler;
		private ProgressDialog		loadingDialog;
		/**
		 * Every started MAC request is kept here so a newer code can cancel those still running.
		 */
		private ArrayList<AsynHttpRequest> listRequest							= new ArrayList<AsynHttpRequest>();

		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.qrcode_scan);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				autoFocusHandler = new Handler();
				handler = new QRcodeScanUIHandler(this);
				// Create an instance of Camera
				mCamera = getCameraInstance();

				// Instance barcode scanner
				initScanner();
				// The camera is opened before this call because the preview is built around it,
				// and the scanner must exist before frames reach previewCB.
				initCameraPreview();

				scanText = (TextView) findViewById(R.id.scanText);
				scanButton = (Button) findViewById(R.id.scanButton);
				scanVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				scanButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Three outcomes: a failed lookup shows the failure dialog, a finished one
						// returns the result at once, and a pending one shows the loading dialog
						// so onSuccess or onFailed finish the work when the reply comes.
						if (bGetMACfail)
							{
								showGetMacFailDialog();
								return;
							}
						if (bOnSendCmdGetMACFinished)
							{
								scanSuccessInAlwaysMode();
							}
						else
							{
								showLoadingDialog();
							}

					}
				});
				// Stays hidden until previewCB has parsed a code with an address and port.
				scanButton.setVisibility(View.GONE);
			}

		@Override
		protected void onNewIntent(Intent intent)
			{
				super.onNewIntent(intent);
				System.out.println("onNewIntent!!!!");
				DebugMessage.getInstance().debug(getClass().getName() + " : onNewIntent()", 8);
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
				MyApp appSettings = GlobalSetting.getInstance().getAppSetting();
				// When the isConnectWithNotification setting is on, the activity finishes as soon
				// as it resumes.
				if (appSettings.isConnectWithNotification())
					{
						this.finish();
					}
				// onPause released the camera: it is opened again, on a new preview, since the
				// preview keeps the camera it was made with.
				if (mCamera == null)
					{
						mCamera = getCameraInstance();
						// previewing follows whether the camera opened, which the auto-focus loop
						// checks.
						previewing = mCamera != null;
						((FrameLayout) findViewById(R.id.cameraPreview)).removeView(mPreview);
						initCameraPreview();
					}
			}

		@Override
		protected void onPause()
			{
				super.onPause();
				DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", 8);
				// Paused means the camera is released; onResume opens it again.
				releaseCamera();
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

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				return super.onKeyDown(keyCode, event);
			}

		/**
		 * Camera.open() with no argument opens the first back-facing camera; any failure is logged
		 * and becomes a null result instead of an exception.
		 */
		private static Camera getCameraInstance()
			{
				Camera c = null;
				try
					{
						c = Camera.open();
					}
				catch (Exception e)
					{
						// Camera is not available (in use or does not exist)
						Log.d("QRcode", "Create camera object fail.");
					}
				return c; // returns null if camera is unavailable
			}

		/**
		 * Configure and create a scanner.
		 */
		private void initScanner()
			{
				scanner = new ImageScanner();
				// A density of 3 on both axes makes zbar scan every third row and column of each
				// frame.
				scanner.setConfig(0, Config.X_DENSITY, 3);
				scanner.setConfig(0, Config.Y_DENSITY, 3);
			}

		private void initCameraPreview()
			{
				// Create our Preview view and set it as the content of our
				// activity.
				mPreview = new CameraPreview(this, mCamera, previewCB, autoFocusCB, false);
				FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
				preview.addView(mPreview);
			}

		private void releaseCamera()
			{
				if (mCamera != null)
					{
						// previewing is cleared and the frame callback removed before release, so
						// neither the focus loop nor previewCB touches the released camera.
						previewing = false;
						mCamera.setPreviewCallback(null);
						mCamera.release();
						mCamera = null;
					}
			}

		private void scanSuccess(String qrContent)
			{
				Intent data = new Intent();
				data.putExtra("QRcode", qrContent);
				setResult(Activity.RESULT_OK, data);
				finish();

			}

		private boolean scanContentParse(String qrContent)
			{
				// eliminate duplicate scan
				if (qrContent.equals(preQRcontent)) { return false; }
				// Stored before validation, so a malformed code is remembered too and its warning
				// does not come back on every frame.
				preQRcontent = qrContent;
				// clear controls' data
				address = null;
				port = null;
				admin = null;
				password = null;
				bOnSendCmdGetMACFinished = false;
				bDirectScanFinished = false;
				bGetMACfail = false;
				// The button and address of an earlier code go too: its lookup is cancelled below.
				scanButton.setVisibility(View.GONE);
				scanText.setText("Scanning...");

				if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}

				// cancel pending requests for the MAC address
				for (int i = 0; i < listRequest.size(); i++)
					{
						AsynHttpRequest request = listRequest.get(i);
						if (request != null && request.isAlive())
							{
								request.cancelCallback();
								request.stopRequest();
							}
					}

				// parse string
				String[] tmpArray = qrContent.split("://");

				if (tmpArray.length != 2)
					{
						// scan wrong QRcode
						ShowScanWrongQRcodeDialog();
						return false;
					}

				tmpArray = tmpArray[1].split("/");

				if (tmpArray.length < 2)
					{
						// scan wrong QRcode
						ShowScanWrongQRcodeDialog();
						return false;
					}
				String ipAndPort = tmpArray[0];
				qrcodeInfo = "";
				// Segments after the first are joined back with /, giving ab/cd in the example;
				// this text is decoded together with the MAC in onSuccess.
				for (int i = 1; i < tmpArray.length - 1; i++)
					{
						qrcodeInfo += tmpArray[i];
						qrcodeInfo += "/";
					}
				qrcodeInfo += tmpArray[tmpArray.length - 1];

				tmpArray = ipAndPort.split(":");

				if (tmpArray.length != 2)
					{
						// scan wrong QRcode
						ShowScanWrongQRcodeDialog();
						return false;
					}
				address = tmpArray[0];
				port = tmpArray[1];

				// send request to get device mac
				getDeviceMAC();
				return true;
			}

		/**
		 * After a failed lookup admin and password are still null, as scanContentParse cleared
		 * them and only onSuccess sets them.
		 */
		private void scanSuccessInAlwaysMode()
			{
				Intent data = new Intent();
				// pass each data info with Intent
				data.putExtra("qrAddress", address);
				data.putExtra("qrPort", port);
				data.putExtra("qrUsername", admin);
				data.putExtra("qrPassword", password);
				setResult(Activity.RESULT_OK, data);
				finish();

			}

		private void ShowScanWrongQRcodeDialog()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(getResources().getText(R.string.Text_Warning));
				builder.setMessage(getResources().getText(R.string.Text_Wrong_QRcode));
				builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Resumes delivery of frames after the warning, so scanning continues. While
						// paused there is no camera; onResume starts a new preview.
						if (mCamera == null)
							return;
						previewing = true;
						mCamera.setPreviewCallback(previewCB);
						mCamera.startPreview();
					}
				});
				builder.show();
			}

		private void showLoadingDialog()
			{
				// Not cancelable, so the user waits until onSuccess or onFailed dismisses it.
				loadingDialog = ProgressDialog.show(QRcodeScanActivity.this, "", getResources().getText(R.string.Text_Connecting), true, false);

			}

		private void getDeviceMAC()
			{
				boolean ourDDNS = false;
				String macPort;
				// The check is case-insensitive: the lower-cased address is searched for any of
				// five DDNS suffixes anywhere in it.
				if(address.toLowerCase(Locale.getDefault()).indexOf(".ddns-a.example")!=-1 ||
						address.toLowerCase(Locale.getDefault()).indexOf(".ddns-b.example")!=-1 ||
						address.toLowerCase(Locale.getDefault()).indexOf(".ddns-c.example")!=-1 ||
						address.toLowerCase(Locale.getDefault()).indexOf(".ddns-d.example")!=-1 || 
						address.toLowerCase(Locale.getDefault()).indexOf(".ddns-e.example")!=-1){ 

					ourDDNS = true; 
				}
				else {
					ourDDNS = false;
				}

				// DDNS hosts answer the MAC query on port 80
				if(ourDDNS)
					macPort = "80";
				else
					macPort = port;
				// send request to get mac address
				StringBuffer sURLBuffer = new StringBuffer("http://");
				sURLBuffer.append(address + ":" + macPort + "/info.get?MAC");
				AsynHttpRequest request = new AsynHttpRequest(QRcodeScanActivity.this);
				HttpHost targetHost;
				try
					{
						targetHost = new HttpHost(address, Integer.parseInt(macPort));
					}
				catch (NumberFormatException e)
					{
						// No device answers on a port that is not a number: the request fails.
						onFailed(23, -1);
						return;
					}
				HttpGet cmd = new HttpGet(sURLBuffer.toString());
				// Tag 23 marks the MAC request; onSuccess and onFailed act only on that tag.
				request.initWithArgs(targetHost, null, cmd, 23, null);
				request.start();
				// Kept so the next new code can cancel it in scanContentParse.
				listRequest.add(request);
			}


		/**
		 * Re-triggers the camera auto-focus.
		 */
		private Runnable	doAutoFocus	= new Runnable()
										{
											public void run()
											{
												if (previewing) mCamera.autoFocus(autoFocusCB);
											}
										};
										
		/**
		 * Preview callback to obtain an image.
		 */
		Camera.PreviewCallback			previewCB	= new Camera.PreviewCallback()
											{
												public void onPreviewFrame(byte[] data, Camera camera)
												{
													// The Y800 image reads the first width*height bytes
													// of the frame, which in the default NV21 preview
													// format are the luminance plane, as a grey image.
													Camera.Parameters parameters = camera.getParameters();
													Camera.Size size = parameters.getPreviewSize();
													// Recognition
													Image barcode = new Image(size.width, size.height, "Y800");
													barcode.setData(data);
													// scanImage returns the number of symbols found, so
													// 0 means no code in this frame.
													int result = scanner.scanImage(barcode);
													if (result != 0)
													{
														SymbolSet syms = scanner.getResults();
														// Exactly one symbol is required; the loop just
														// takes its data.
														if (syms.size() == 1)
														{
															String qrContent = null;
															// Recognition
															for (Symbol sym : syms)
															{
																qrContent = sym.getData();
															}
															// Only a new, well-formed code returns true, so the
															// vibration and the button come once per code while
															// the MAC lookup runs.
															if (scanContentParse(qrContent))
															{
																// vibrate 500ms
																scanVibrator.vibrate(500);
																
																if (address != null && port != null && qrcodeInfo != null)
																{
																	scanText.setText("http://" + address + ":" + port);
																	scanButton.setVisibility(View.VISIBLE);
																}
																else
																{
																	scanText.setText("Scanning...");
																}
															}
														}
														else
														{
															scanText.setText("There is more than 1 QRcode in view, please retry.");
														}

													}
												}
											};

		/**
		 * Auto-focus callback.
		 */
		Camera.AutoFocusCallback		autoFocusCB	= new Camera.AutoFocusCallback()
											{
												public void onAutoFocus(boolean success, Camera camera)
												{
													// Each finished focus posts doAutoFocus one second
													// later, so focusing repeats for as long as
													// previewing stays true.
													autoFocusHandler.postDelayed(doAutoFocus, 1000);
												}
											};

		/**
		 * A loading dialog still showing means the user already asked to continue, so
		 * bDirectScanFinished is set and a good result finishes the activity below.
		 */
		@Override
		public void onSuccess(int type, String result)
			{
				// release loading dialog
				if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
						bDirectScanFinished = true;
					}

				if (type == 23)
					{
						deviceMAC = result;
						Log.d("QRcode", "deviceMAC = " + deviceMAC);
						// parse admin and password by QRcode
						String[] accountInfoArray = StringParser.getUserAndPWFromMD5(deviceMAC, qrcodeInfo);
						if (accountInfoArray != null && accountInfoArray.length == 2)
							{
								admin = accountInfoArray[0];
								password = accountInfoArray[1];
								bOnSendCmdGetMACFinished = true;
								// Without a pending button press the result waits; the next click
								// sees bOnSendCmdGetMACFinished and returns at once.
								if (bDirectScanFinished)
									{
										scanSuccessInAlwaysMode();
									}
							}
						else
							{
								// The reply does not decode the code's account: the lookup failed.
								onFailed(type, -1);
								return;
							}

					}
			}

		/**
		 * Also reached directly from getDeviceMAC and onSuccess; the failure dialog appears now
		 * only if the user is already waiting, otherwise bGetMACfail makes the next click show it.
		 */
		@Override
		public void onFailed(int type, int resultCode)
			{
				if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
						bDirectScanFinished = true;
					}

				if (type == 23)
					{
						bOnSendCmdGetMACFinished = true;
						bGetMACfail = true;
						// go handler to show get MAC dialog
						if (bDirectScanFinished)
							{
								// Sent through the handler created in onCreate, so
								// showGetMacFailDialog runs on the main thread.
								Message msg = new Message();
								msg.what = HANDLER_SHOW_GET_MAC_FAIL_DIALOG;
								handler.sendMessage(msg);
							}
					}
			}

		private void showGetMacFailDialog()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(getResources().getText(R.string.Text_Warning));
				builder.setMessage("Cannot connect to this site.");
				builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// OK still returns the address and port, with the account left null.
						scanSuccessInAlwaysMode();
					}

				});
				builder.show();
			}

		@Override
		public void needToGetCompany()
			{

			}

		@Override
		public void onGetCookieStore(CookieStore cookie)
			{

			}

		/**
		 * Holds the activity only weakly, so queued messages do not keep a finished activity from
		 * being collected.
		 */
		static class QRcodeScanUIHandler extends Handler
			{

				WeakReference<QRcodeScanActivity>	mTarget;

				QRcodeScanUIHandler(QRcodeScanActivity target)
					{
						mTarget = new WeakReference<QRcodeScanActivity>(target);
					}

				@Override
				public void handleMessage(Message message)
					{
						QRcodeScanActivity target = mTarget.get();
						switch (message.what)
							{
							case HANDLER_SHOW_GET_MAC_FAIL_DIALOG:
								target.showGetMacFailDialog();
								break;
							}
					}
			}

	}
