/*
 * Returns the lowercase 32-character hex MD5 digest of a string's default-charset bytes, or an
 * empty string if MD5 is unavailable.
 */
package com.torritro.miniheroes.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static String getMD5(String in) {
		StringBuffer sb = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buff = md.digest(in.getBytes());
			sb = new StringBuffer();
			for (int i = 0; i < buff.length; i++) {
				// Left-pads with zeros and keeps the last two characters, so byte 0x0A becomes 0a,
				// not a.
				String tmp = "00"
						+ Integer.toHexString(0xFF & buff[i]).toLowerCase();
				sb.append(tmp.substring(tmp.length() - 2));
			}
			return sb == null ? "" : sb.toString();
		} catch (NoSuchAlgorithmException err) {
			return sb == null ? "" : sb.toString();
		} catch (Throwable err) {
			// Failures after the buffer was created propagate; earlier ones yield an empty string
			if (sb != null)
				throw err;
			return "";
		}
	}
}
