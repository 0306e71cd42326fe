package cn.jalritro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	private static final String[] WEEKS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

	public static String getCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** The date moved by amount units of a Calendar field, e.g. (d, Calendar.DATE, -1) is the day before. */
	public static Date getDateByOffset(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}

	/** "周一" … "周日" for the date written in pattern. */
	public static String getWeekNumber(String date, String pattern) throws ParseException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new SimpleDateFormat(pattern).parse(date));
		return WEEKS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
