package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.IPCamInfo;

/**
 * The PTZ commands of IPCamDomeAction, sent by ONVIF.
 */
public class OnvifDomeAction extends IPCamDomeAction
{
	private OnvifUtility onvif;

	public OnvifDomeAction(DomeActionEnum direction, IPCamInfo info, IIPCamDomeCallback callback, OnvifUtility onvif)
	{
		super(direction, info, callback);
		this.onvif = onvif;
	}

	public OnvifDomeAction(int preset, IPCamInfo info, OnvifUtility onvif)
	{
		super(preset, info);
		this.onvif = onvif;
	}

	public OnvifDomeAction(boolean bPushAF, IPCamInfo info, OnvifUtility onvif)
	{
		super(bPushAF, info);
		this.onvif = onvif;
	}
}
