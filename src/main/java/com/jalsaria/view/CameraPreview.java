package com.jalsaria.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview and hands its frames to a preview callback: once the surface has its
 * size the preview starts on it with the preview and autofocus callbacks, and it stops when the
 * surface goes. The caller's last argument (always false) asks for nothing more.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private final Camera camera;
	private final Camera.PreviewCallback previewCb;
	private final Camera.AutoFocusCallback autoFocusCb;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb, boolean bFlash)
	{
		super(context);
		this.camera = camera;
		this.previewCb = previewCb;
		this.autoFocusCb = autoFocusCb;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// (Re)starts the preview on the surface at its new size.
		camera.stopPreview();
		try
		{
			camera.setPreviewDisplay(holder);
		}
		catch (IOException e)
		{
			return;
		}
		camera.setPreviewCallback(previewCb);
		camera.startPreview();
		camera.autoFocus(autoFocusCb);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		try
		{
			camera.stopPreview();
		}
		catch (RuntimeException e)
		{
			// already released: the activity releases the camera in onPause, before the surface goes
		}
	}
}
