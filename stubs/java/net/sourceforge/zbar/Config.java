package net.sourceforge.zbar;

/**
 * Stand-in for the zbar barcode library's scanner settings: the names the QR code screen passes to
 * ImageScanner.setConfig.
 */
public class Config
{
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
