package com.quararex.recommend.util;

import java.security.MessageDigest;

/** MD5 of a string, used to name cached images and downloaded apks after their URL. */
public final class HashUtil {

	private HashUtil() {
	}

	/** 32 lower-case hex digits of the MD5 of text's UTF-8 bytes (null hashes as ""). */
	public static String hash(String text) {
		if (text == null) {
			text = "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always present; this is unreachable in practice.
			throw new IllegalStateException(e);
		}
	}
}
