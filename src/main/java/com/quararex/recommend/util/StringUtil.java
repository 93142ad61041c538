/*
 * Null-safe emptiness check and a digits-only test for strings.
 */
package com.quararex.recommend.util;

public class StringUtil {
	public static boolean isEmpty(String val) {
		return val == null || val.equals("");
	}
	/**
	 * A string with no characters returns true. Null is not handled, because length() is called
	 * directly. Character.isDigit also accepts Unicode digits outside 0-9.
	 */
	public static boolean isNumeric(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
	    return true;
	}
}
