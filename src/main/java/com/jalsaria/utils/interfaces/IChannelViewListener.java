package com.jalsaria.utils.interfaces;

import android.graphics.Bitmap;

/**
 * Told when a ChannelView has drawn its first frame.
 */
public interface IChannelViewListener
{
	public void onGetFirstImage(Bitmap bitmap);
}
