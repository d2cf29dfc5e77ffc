package com.bellatro.bnote.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text as the app shows and stores it. Parsing accepts unpadded fields (2014-1-5).
 */
public class DateUtil {

	public static final String CHINA_DATA_PATTERN = "yyyy-MM-dd";
	public static final String CHINA_DATA_TIME_PATTERN = "yyyy-MM-dd HH:mm";
	public static final String CHINA_DATA_TIME_PATTERN_WITH_SECOND = "yyyy-MM-dd HH:mm:ss";

	public static String formatToChinaDateTime(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	public static String formatToChinaDateTime(String pattern, long milliseconds) {
		return formatToChinaDateTime(pattern, new Date(milliseconds));
	}

	/** The day of the given time, as yyyy-MM-dd. */
	public static String formatToChinaDate(long milliseconds) {
		return formatToChinaDateTime(CHINA_DATA_PATTERN, milliseconds);
	}

	/** The date as the pattern reads it, or null when it can't. */
	public static Date parseToDate(String pattern, String date) {
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Milliseconds of the date as the pattern reads it, or Long.MIN_VALUE when it can't. */
	public static long parseToChinaDate(String pattern, String date) {
		Date d = date == null ? null : parseToDate(pattern, date);
		return d == null ? Long.MIN_VALUE : d.getTime();
	}

	/** Milliseconds of a yyyy-MM-dd date, or Long.MIN_VALUE when it can't be read. */
	public static long parseToChinaDate(String date) {
		return parseToChinaDate(CHINA_DATA_PATTERN, date);
	}

	/** yyyy-MM-dd to M月d日; other text is returned as it is. */
	public static String formatToSimpleDate(String date) {
		Date d = parseToDate(CHINA_DATA_PATTERN, date);
		return d == null ? date : formatToChinaDateTime("M月d日", d);
	}

	/** HH:mm:ss to HH:mm. */
	public static String swipeTimeSeconds(String time) {
		int last = time.lastIndexOf(':');
		return last > 2 ? time.substring(0, last) : time;
	}

	/** The time of day, as HH:mm. */
	public static String toNormalTimeStyle(long milliseconds) {
		return formatToChinaDateTime("HH:mm", milliseconds);
	}
}
