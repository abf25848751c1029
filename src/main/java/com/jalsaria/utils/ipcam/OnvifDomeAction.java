package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.IPCamInfo;

/**
 * The PTZ commands of IPCamDomeAction, sent by ONVIF: pan, tilt and zoom by the PTZ service's
 * ContinuousMove (velocity 0.5) and Stop on the profile in use, presets by GotoPreset with the
 * preset number as its token; focus near/far by the imaging service's Move (Continuous, speed -0.5
 * near, 0.5 far) and Stop on the profile's video source, autofocus by SetImagingSettings with
 * AutoFocusMode AUTO (the push flag is a CGI matter).
 */
public class OnvifDomeAction extends IPCamDomeAction
{
	private static final String[] VELOCITY = { "<tt:PanTilt x=\"0\" y=\"0.5\"/>", "<tt:PanTilt x=\"0\" y=\"-0.5\"/>",
			"<tt:PanTilt x=\"-0.5\" y=\"0\"/>", "<tt:PanTilt x=\"0.5\" y=\"0\"/>", "<tt:Zoom x=\"0.5\"/>", "<tt:Zoom x=\"-0.5\"/>" };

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

	@Override protected void start() throws Exception
	{
		if (isFocus())
			imaging("<timg:Move>" + source() + "<timg:Focus><tt:Continuous><tt:Speed>"
					+ (direction == DomeActionEnum.DOME_FOCUS_NEAR ? "-0.5" : "0.5")
					+ "</tt:Speed></tt:Continuous></timg:Focus></timg:Move>");
		else
			ptz("<tptz:ContinuousMove>" + profile() + "<tptz:Velocity>" + VELOCITY[direction.ordinal()]
					+ "</tptz:Velocity></tptz:ContinuousMove>");
	}

	@Override protected void stop() throws Exception
	{
		if (isFocus())
			imaging("<timg:Stop>" + source() + "</timg:Stop>");
		else
			ptz("<tptz:Stop>" + profile() + "</tptz:Stop>");
	}

	@Override protected void goPreset() throws Exception
	{
		ptz("<tptz:GotoPreset>" + profile() + "<tptz:PresetToken>" + preset + "</tptz:PresetToken></tptz:GotoPreset>");
	}

	@Override protected void autoFocus() throws Exception
	{
		imaging("<timg:SetImagingSettings>" + source() + "<timg:ImagingSettings><tt:Focus><tt:AutoFocusMode>AUTO"
				+ "</tt:AutoFocusMode></tt:Focus></timg:ImagingSettings></timg:SetImagingSettings>");
	}

	private void ptz(String body) throws Exception
	{
		onvif.sendSoap(onvif.getPtzAddr(), body);
	}

	private void imaging(String body) throws Exception
	{
		onvif.sendSoap(onvif.getImagingAddr(), body);
	}

	private String profile()
	{
		return "<tptz:ProfileToken>" + onvif.getProfileToken() + "</tptz:ProfileToken>";
	}

	private String source()
	{
		return "<timg:VideoSourceToken>" + onvif.getVideoSourceToken() + "</timg:VideoSourceToken>";
	}
}
