package com.galsabex.ski.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化, all in the default time zone.
 */
public class TimeUtils {
	/**
	 * 日期和时间, e.g. "2016-01-05 09:30:00"; also names the log files.
	 */
	public static String getFormatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * 只有日期, e.g. "2016-01-05".
	 */
	public static String getDateFormatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * The day key ("yyyy-MM-dd") under which the history map keeps a day and the calendars look it up.
	 */
	public static String getYearMonthDay(long time) {
		return getDateFormatTime(time);
	}

	/**
	 * 某天零点的毫秒数; month is 1-based.
	 */
	public static long getDayTime(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, 0, 0, 0);
		return calendar.getTimeInMillis();
	}
}
