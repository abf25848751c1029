package com.jalsaria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.jalsaria.droidguard.ui.R;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IFPSListener;
import com.jalsaria.utils.interfaces.IScaleViewListener;
import com.jalsaria.utils.interfaces.ISDFullCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Draws the video frames of one channel. A stream hands in whole JPEG frames (onFrame, from its own
 * thread); each is decoded with BitmapFactory and drawn scaled into the view's bounds, with the
 * frame's time below: when it arrived (plus the camera's time zone offset), or for a recorded frame
 * the moment it shows. While paused, frames are counted as
 * received but not shown. A pinch zooms the picture while the scale listener is on.
 */
public class ChannelView extends View
{
	/** A frame that takes longer than this to decode can't keep up with the stream. */
	private static final long SLOW_DECODE_MS = 200;

	public int index = 0;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final ArrayDeque<Long> drawTimes = new ArrayDeque<Long>();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector tapDetector;
	private Bitmap bitmap;
	private byte[] shownFrame;
	private volatile long lastFrameTime = 0;
	private volatile long recordedTime = 0;
	private long timeZoneOffset = 0;
	private volatile boolean bPause = false;
	private boolean bFirstFrameDone = false;
	private IChannelViewListener firstFrameListener;
	private IFPSListener fpsListener;
	private IScaleViewListener scaleListener;
	private boolean bAutoScale = false;
	private boolean bShowTime = true;
	private float scale = 1f;
	private float scaleX;
	private float scaleY;

	private boolean bRecord = false;
	private String recordFileName;
	private long recordStartTime;
	private long recordStopTime;
	private ISDFullCallback sdFullCallback;
	private boolean bAudioOn = false;
	private boolean bTwowayAudio = false;
	private byte[] audioBuf = new byte[0];

	public ChannelView(Context context)
	{
		this(context, null);
	}

	public ChannelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextSize(getResources().getDimension(R.dimen.channelview_fontsize));
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (scaleListener != null)
					scaleListener.onScaleStart();
				return true;
			}

			@Override public boolean onScale(ScaleGestureDetector detector) {
				scale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
				scaleX = detector.getFocusX();
				scaleY = detector.getFocusY();
				invalidate();
				return true;
			}

			@Override public void onScaleEnd(ScaleGestureDetector detector) {
				if (scaleListener != null)
					scaleListener.onScaleEnd();
			}
		});
		// While pinch zoom takes the touches, a single tap still clicks.
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
	}

	/** Decoding is Java (BitmapFactory): there is no native decoder to set up or release. */
	public static void InitDecoder(String stunServiceURL)
	{
	}

	public static void UninitDecoder()
	{
	}

	public void init(String param)
	{
		reset();
	}

	/**
	 * Takes one whole JPEG frame from a stream's thread. The first frame shown is also handed to
	 * the first-frame listener, on the main thread.
	 */
	public void onFrame(byte[] jpeg)
	{
		onFrame(jpeg, 0);
	}

	/** recordedTime: the moment a recorded frame shows (ms since 1970 UTC), 0 for a live frame. */
	public void onFrame(byte[] jpeg, long recordedTime)
	{
		long now = System.currentTimeMillis();
		lastFrameTime = now;
		this.recordedTime = recordedTime;
		if (bPause)
			return;
		Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (frame == null)
			return;
		if (System.currentTimeMillis() - now > SLOW_DECODE_MS && fpsListener != null) {
			fpsListener.onNeedToSetBandWidthLow();
			fpsListener = null;
		}
		final IChannelViewListener listener;
		synchronized (this) {
			bitmap = frame;
			shownFrame = jpeg;
			drawTimes.add(now);
			listener = bFirstFrameDone ? null : firstFrameListener;
			bFirstFrameDone = true;
		}
		if (listener != null) {
			final Bitmap first = frame;
			mainHandler.post(new Runnable() {
				@Override public void run() {
					listener.onGetFirstImage(first);
				}
			});
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Bitmap frame = bitmap;
		if (frame == null)
			return;
		canvas.save();
		canvas.scale(scale, scale, scaleX, scaleY);
		canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), paint);
		canvas.restore();
		if (!bShowTime)
			return;
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(recordedTime != 0 ? recordedTime : lastFrameTime + timeZoneOffset));
		canvas.drawText(time, paint.getTextSize() / 2, getHeight() - paint.getTextSize() / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!bAutoScale)
			return super.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		return true;
	}

	/** Shows or hides the time drawn over the frame. */
	public void setShowTime(boolean bShow)
	{
		bShowTime = bShow;
		postInvalidate();
	}

	public void setFirstFrameCallback(IChannelViewListener listener)
	{
		firstFrameListener = listener;
	}

	public void setFPSListener(IFPSListener listener)
	{
		fpsListener = listener;
	}

	/** Pinch zoom on or off; off also drops the zoom. */
	public void setAutoSetScaleListener(boolean bAuto)
	{
		bAutoScale = bAuto;
		if (!bAuto) {
			scale = 1f;
			postInvalidate();
		}
	}

	public void setOnScaleListener(IScaleViewListener listener)
	{
		scaleListener = listener;
	}

	/** Frames shown in the last second. */
	public synchronized int getDrawFramesPerSec()
	{
		long now = System.currentTimeMillis();
		while (!drawTimes.isEmpty() && now - drawTimes.peek() >= 1000)
			drawTimes.poll();
		return drawTimes.size();
	}

	/** 0 MJPEG: frames are JPEG. */
	public int getCodecType()
	{
		return 0;
	}

	public synchronized int getDecodedWidth()
	{
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public synchronized int getDecodedHeight()
	{
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/** When the last frame arrived (System.currentTimeMillis), shown or not; 0 before any. */
	public long getLastFrameTime()
	{
		return lastFrameTime;
	}

	/** The camera's clock less the phone's, in ms, added to the time shown. */
	public void setTimeZoneOffset(long offset)
	{
		timeZoneOffset = offset;
		postInvalidate();
	}

	public boolean isPause()
	{
		return bPause;
	}

	public void setPause(boolean bPause)
	{
		this.bPause = bPause;
	}

	/** Writes the frame on screen, as received, to the app's Pictures folder. */
	public void saveSnapShot(String fileName)
	{
		byte[] frame;
		synchronized (this) {
			frame = shownFrame;
		}
		int msg = R.string.Text_Snapshot_No_Image;
		if (frame != null) {
			File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null)
				dir = getContext().getFilesDir();
			try {
				FileOutputStream out = new FileOutputStream(new File(dir, fileName));
				out.write(frame);
				out.close();
				msg = R.string.Text_Snapshot_Success;
			} catch (IOException e) {
				msg = R.string.Text_Snapshot_Failed;
			}
		}
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/** Drops the picture; the next frame is drawn again. */
	public synchronized void releasePixel()
	{
		bitmap = null;
		shownFrame = null;
		postInvalidate();
	}

	/** Drops the picture and the frame count, as for a new stream. */
	public synchronized void reset()
	{
		releasePixel();
		drawTimes.clear();
	}

	public void setAudioStatus(boolean bAudioOn)
	{
		this.bAudioOn = bAudioOn;
	}

	public boolean isRecord()
	{
		return bRecord;
	}

	/** Recording is not built into this view: the switch, its times and file name are kept. */
	public void setRecord(boolean bRecord)
	{
		if (bRecord && !this.bRecord)
			recordStartTime = System.currentTimeMillis();
		this.bRecord = bRecord;
	}

	public void setRecordFileName(String fileName)
	{
		recordFileName = fileName;
	}

	public void recordStart(ISDFullCallback callback)
	{
		sdFullCallback = callback;
	}

	/** Ends the recording once the switch is off. */
	public void recordStream()
	{
		if (!bRecord)
			recordStopTime = System.currentTimeMillis();
	}

	public boolean isRecordingNow()
	{
		return bRecord;
	}

	/** A recording under 1.5 s is too short to keep. */
	public boolean isRecordTimeTooShort()
	{
		return recordStopTime - recordStartTime < 1500;
	}

	public boolean isTwowayAudio()
	{
		return bTwowayAudio;
	}

	public void setTwowayAudio(boolean bTwoway)
	{
		bTwowayAudio = bTwoway;
	}

	/** The camera's two-way audio port: none is known, so 0. */
	public int getAudioPortNum()
	{
		return 0;
	}

	/** Holds the microphone PCM that the two-way audio path sends next. */
	public synchronized void putTwowayAudio(byte[] pcm)
	{
		audioBuf = pcm;
	}

	public synchronized byte[] getAudioBuf()
	{
		return audioBuf;
	}

	public synchronized int getAudioBufSize()
	{
		return audioBuf.length;
	}
}
