/*
 * Formats dates as text and parses text into dates with SimpleDateFormat patterns, building a new
 * formatter on every call.
 */
package com.pelravex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formatting and parsing with SimpleDateFormat patterns.
 * */
public class DateTimeUtils {

	public static String getStringDate(String format, Date date) {
		return new SimpleDateFormat(format).format(date);
	}

	public static String getStringDate(String format, Date date, TimeZone timeZone) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		// Without this, the formatter uses the JVM default time zone, as the other two methods do.
		dateFormat.setTimeZone(timeZone);
		return dateFormat.format(date);
	}

	public static Date getDate(String format, String date) throws ParseException {
		// Parsing may stop before the end of the text; text that cannot be parsed from its start
		// throws ParseException.
		return new SimpleDateFormat(format).parse(date);
	}
}
