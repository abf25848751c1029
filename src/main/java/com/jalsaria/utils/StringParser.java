package com.jalsaria.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Decodes the account part of a site's QR code, "http://address:port/info".
 * <p>
 * info is the URL-safe Base64 (RFC 4648 section 5, padding optional) of the UTF-8 bytes of
 * "user:password", byte i XOR-ed with key[i % 16]. The key is the MD5 digest of the device's MAC
 * address as its "info.get?MAC" answers it ("00:1A:2B:3C:4D:5E"), trimmed and upper-cased, in ASCII.
 * Only the device with that MAC turns the code into the account.
 */
public class StringParser
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Returns {user, password}, or null when info doesn't decode to exactly two parts. */
	public static String[] getUserAndPWFromMD5(String mac, String info)
	{
		try
		{
			byte[] key = MessageDigest.getInstance("MD5").digest(mac.trim().toUpperCase(Locale.US).getBytes(UTF8));
			byte[] data = Base64.decode(info, Base64.URL_SAFE);
			for (int i = 0; i < data.length; i++)
				data[i] ^= key[i % key.length];
			String[] parts = new String(data, UTF8).split(":", -1);
			return parts.length == 2 ? parts : null;
		}
		catch (IllegalArgumentException e)
		{
			return null; // not Base64
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}
}
