/*
 * Formats dates in the default time zone, creating a new SimpleDateFormat on each call.
 */
package jes.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/** n 天前的日期，yyyy-MM-dd */
	public static String getOffsetDay(int n) {
		Calendar calendar = Calendar.getInstance();
		// n counts backwards: n = 1 gives yesterday, and a negative n gives a future date.
		calendar.add(Calendar.DATE, -n);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	/** 今天，yyyy-MM-dd */
	public static String getToday() {
		return getOffsetDay(0);
	}

	public static String getTodayYYYYMMDD() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static String getNowTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
