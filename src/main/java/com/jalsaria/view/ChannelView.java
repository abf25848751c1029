package com.jalsaria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IFPSListener;
import com.jalsaria.utils.interfaces.ISDFullCallback;

/**
 * Draws the video frames of one channel.
 */
public class ChannelView extends View
{
	public int index = 0;

	public ChannelView(Context context)
	{
		super(context);
	}

	public ChannelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public static void InitDecoder(String stunServiceURL)
	{
	}

	public static void UninitDecoder()
	{
	}

	public void init(String param)
	{
	}

	public void setFirstFrameCallback(IChannelViewListener listener)
	{
	}

	public void setFPSListener(IFPSListener listener)
	{
	}

	public void setAutoSetScaleListener(boolean bAuto)
	{
	}

	public int getDrawFramesPerSec()
	{
		return 0;
	}

	public int getCodecType()
	{
		return -1;
	}

	public int getDecodedWidth()
	{
		return 0;
	}

	public int getDecodedHeight()
	{
		return 0;
	}

	public long getLastFrameTime()
	{
		return 0;
	}

	public void setTimeZoneOffset(long offset)
	{
	}

	public boolean isPause()
	{
		return false;
	}

	public void setPause(boolean bPause)
	{
	}

	public void saveSnapShot(String fileName)
	{
	}

	public void releasePixel()
	{
	}

	public void reset()
	{
	}

	public void setAudioStatus(boolean bAudioOn)
	{
	}

	public boolean isRecord()
	{
		return false;
	}

	public void setRecord(boolean bRecord)
	{
	}

	public void setRecordFileName(String fileName)
	{
	}

	public void recordStart(ISDFullCallback callback)
	{
	}

	public void recordStream()
	{
	}

	public boolean isRecordingNow()
	{
		return false;
	}

	public boolean isRecordTimeTooShort()
	{
		return false;
	}

	public boolean isTwowayAudio()
	{
		return false;
	}

	public void setTwowayAudio(boolean bTwoway)
	{
	}

	public int getAudioPortNum()
	{
		return 0;
	}

	public byte[] getAudioBuf()
	{
		return new byte[0];
	}

	public int getAudioBufSize()
	{
		return 0;
	}
}
