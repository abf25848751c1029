/*
 * Declares paired callbacks for login, logout, audio, dual stream, playback, events, relay outputs
 * and the menu configuration; most failures carry an error code, and playback and relay results
 * carry their values.
 */
package com.jalsaria.utils.interfaces;

import com.jalsaria.model.DVRConfig;

import java.util.ArrayList;

/**
 * Results of the requests that a DVRHttpCmder sends for the live view.
 */
public interface IDVRLoginCallback
{
	public void onLoginSuccess();

	public void onLoginFailed(int errCode);

	public void onLogoutSuccess();

	public void onLogoutFailed(int errCode);

	/**
	 * Has no error code, as onStartEventFailed also doesn't.
	 */
	public void onOperationFailed();

	public void onSetAudioSuccess();

	public void onSetAudioFailed(int errCode);

	public void onSetDualStreamSuccess();

	public void onSetDualStreamFailed(int errCode);

	public void onGetPBTime(long startTime, long endTime);

	public void onGetNoPB();

	public void onStartPB();

	public void onStopPB();

	/**
	 * The playback speed comes as a String, not a number.
	 */
	public void onGetPBActionResult(String speed);

	public void onStartEventSuccess();

	public void onStartEventFailed();

	public void onGetRelayoutStatus(ArrayList<Integer> status);

	public void onGetRelayoutFailed(int error);

	public void onGetMenuConfig(DVRConfig config);
}
