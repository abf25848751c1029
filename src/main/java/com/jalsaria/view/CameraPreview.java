package com.jalsaria.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * Shows the camera's preview and hands its frames to a preview callback.
 */
public class CameraPreview extends SurfaceView
{
	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb, boolean bFlash)
	{
		super(context);
	}
}
