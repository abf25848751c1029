package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.IPCamInfo;

/**
 * One PTZ command to an IP camera: a move while a button is held, a preset, or autofocus.
 */
public class IPCamDomeAction
{
	public interface IIPCamDomeCallback
	{
		public void onSuccessStop();

		public void onFailed();
	}

	protected DomeActionEnum direction;
	protected int preset;
	protected boolean bPushAF;
	protected IPCamInfo info;
	protected IIPCamDomeCallback callback;

	public IPCamDomeAction(DomeActionEnum direction, IPCamInfo info, IIPCamDomeCallback callback)
	{
		this.direction = direction;
		this.info = info;
		this.callback = callback;
	}

	public IPCamDomeAction(int preset, IPCamInfo info)
	{
		this.preset = preset;
		this.info = info;
	}

	public IPCamDomeAction(boolean bPushAF, IPCamInfo info)
	{
		this.bPushAF = bPushAF;
		this.info = info;
	}

	public void sendStart()
	{
	}

	public void sendStop()
	{
	}

	public void sendGoPreset()
	{
	}

	public void sendAutoFocus()
	{
	}
}
