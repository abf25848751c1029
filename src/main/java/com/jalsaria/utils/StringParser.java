package com.jalsaria.utils;

/**
 * Decodes the account part of a site's QR code.
 */
public class StringParser
{
	public static String[] getUserAndPWFromMD5(String mac, String info)
	{
		return null;
	}
}
