package com.meltetra.project.oem.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the lists show them and as the server writes them ("yyyy-MM-dd HH:mm:ss").
 */
public class DateUtils {

	private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Today "HH:mm", yesterday "昨天 HH:mm", earlier this year "MM-dd HH:mm", else
	 * "yyyy-MM-dd HH:mm".
	 */
	public static String dateStrategy(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		String pattern;
		// The year is checked first, so a message from the last day of the previous year shows the
		// full date, not "昨天".
		if (then.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			pattern = "HH:mm";
		} else if (then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1) {
			pattern = "昨天 HH:mm";
		} else {
			pattern = "MM-dd HH:mm";
		}
		return format(pattern, time);
	}

	public static String formatyyyyMMddHH(long time) {
		return format("yyyyMMddHH", time);
	}

	/**
	 * A room's creation date as "yyyy-MM-dd HH:mm"; text that is not a date is returned as it is.
	 */
	public static String formatyyyyMMddHHmm2(String createdate) {
		try {
			return format("yyyy-MM-dd HH:mm", new SimpleDateFormat(DATETIME, Locale.CHINA).parse(createdate).getTime());
		} catch (Exception e) {
			return createdate;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" in local time to milliseconds; 0 when it is not such a date.
	 */
	public static long datetimeStr2Timestamp(String datetime) {
		try {
			// A new format is made on each call, since SimpleDateFormat is not thread-safe.
			return new SimpleDateFormat(DATETIME, Locale.CHINA).parse(datetime).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The time a message was sent, from its delay stamp ("yyyy-MM-dd HH:mm:ss" or the XMPP form
	 * "yyyy-MM-ddTHH:mm:ss[.SSS]Z"); now when it has none.
	 */
	public static long getTimestamp(String delay) {
		if (delay == null || delay.length() == 0) {
			return System.currentTimeMillis();
		}
		// Only the XMPP form has a 'T' after the date; the server form has a space there.
		if (delay.indexOf('T') > 0) {
			// Drops fractions and turns Z into +0000 and "+08:00" into "+0800", so
			// "...T10:00:00.123Z" becomes "...T10:00:00+0000", which the Z pattern parses.
			String stamp = delay.replaceAll("\\.\\d+", "").replace("Z", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
			try {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(stamp).getTime();
			} catch (ParseException e) {
				return System.currentTimeMillis();
			}
		}
		long time = datetimeStr2Timestamp(delay);
		return time != 0 ? time : System.currentTimeMillis();
	}

	private static String format(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		format.setTimeZone(TimeZone.getDefault());
		return format.format(new Date(time));
	}
}
