package com.quararex.recommend.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting.
 */
public final class DateFormatUtils {

	private static final String[] PATTERNS = {
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd" };

	private DateFormatUtils() {
	}

	/**
	 * Parses text with pattern. A null pattern accepts a numeric epoch (10 digits or fewer are
	 * seconds, more are milliseconds) or one of PATTERNS. Returns null for blank or unparseable
	 * text.
	 */
	public static Date parseDate(String text, String pattern) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		String s = text.trim();
		if (pattern != null) {
			return parse(s, pattern);
		}
		if (s.matches("\\d{1,18}")) {
			long value = Long.parseLong(s);
			return new Date(s.length() <= 10 ? value * 1000L : value);
		}
		for (String p : PATTERNS) {
			Date d = parse(s, p);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	private static Date parse(String s, String pattern) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setLenient(false);
			return f.parse(s);
		} catch (ParseException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Milliseconds since the epoch to a Date. */
	public static Date toDate(long millis) {
		return new Date(millis);
	}

	/** Formats with pattern in the default locale and time zone; "" for a null date. */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}
}
