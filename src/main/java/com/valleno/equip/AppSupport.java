/*
 * Supplies this app build's fixed configuration to the MyApp base by overriding its getters: a
 * launcher icon resource, an OEM type number and a set of feature switches. Each getter just
 * returns one private field set where it is declared, so changing a feature for this build means
 * editing the matching field value rather than any method.
 */
package com.valleno.equip;

import com.jalsaria.constants.MyApp;

public class AppSupport extends MyApp {

	/**
	 * Resource id of the launcher drawable from the generated R class, handed out by getIconSrc.
	 */
	private final int icon_src = com.valleno.equip.R.drawable.ic_launcher;
	private final int oemType = 8;

	/**
	 * Nothing to set up here; every field gets its value from its own initializer.
	 */
	public AppSupport() {

	}
	
	private final boolean isPAD = false;
	private final boolean menuConfigOn = true;
	private final boolean relayoutSupport = true;
	private final boolean eventFilterSupport = true; // Alarm event filter
	private final boolean audioSupport = true;
	private final boolean domeSupport = true;
	private final boolean dsSupport = true;
	private final boolean ipCamSupport = true;

	/**
	 * Features switched off for this build; their getters report false.
	 */
	private final boolean gcmSupport = false;
	private final boolean recordSupport = false;
	private final boolean autoConnectSupport = false;
	private final boolean qrcodeSupport = false;
	private final boolean istwowayAudioSupport = false;

	private final boolean bPayVersion = false;
	   
	/**
	 * Unlike the other flags this one is not final, though isOnlyIPCam only reads it.
	 */
	private boolean bOnlyIPCam = true;

	@Override
	public int getIconSrc() {		
		return icon_src;
	}

	@Override
	public int getOEMType() {
		return oemType;
	}

	@Override
	public boolean isSupportEventFilter() {
		return eventFilterSupport;
	}

	@Override
	public boolean isSupportRelayout() {
		return relayoutSupport;
	}

	@Override
	public boolean isSupportMenuConfig() {
		return menuConfigOn;
	}

	@Override
	public boolean isPAD() {
		return isPAD;
	}

	@Override
	public boolean isSupportGCM() {
		return gcmSupport;
	}

	@Override
	public boolean isSupportRecord() {
		return recordSupport;
	}

	@Override
	public boolean isSupportAutoConnectPNS() {
		return autoConnectSupport;
	}

	@Override
	public boolean isPayVersion() {
		return bPayVersion;
	}

	@Override
	public boolean isSupportQRcode() {
		return qrcodeSupport;
	}

	@Override
	public boolean isSupportAudio() {
		return audioSupport;
	}

	@Override
	public boolean isSupportDome() {
		return domeSupport;
	}

	@Override
	public boolean isSupportDualStream() {
		return dsSupport;
	}
	
	@Override
	public boolean isSupportIPCam() {
		return ipCamSupport;
	}

	@Override
	public boolean isSupportTwowayAudio() {
		return istwowayAudioSupport;
	}
	
	@Override
	public boolean isOnlyIPCam() {
		return bOnlyIPCam;
	}
}
