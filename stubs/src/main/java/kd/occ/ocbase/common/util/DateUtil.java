// Stand-in for the suite's date helper.
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static String toDate4yyyyMMStr(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static Date getNextDate(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static String getDateFormat(Date date, String pattern) {
        return toDate4yyyyMMStr(date, pattern);
    }

    /** a date from its text (yyyy-MM-dd HH:mm:ss or yyyy-MM-dd); null when it is not one */
    public static Date getDateFormat(String date) {
        try {
            return new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(date);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    public static Date getDayFirst(Date date) {
        return dayTime(date, 0, 0, 0);
    }

    public static Date getDayLast(Date date) {
        return dayTime(date, 23, 59, 59);
    }

    private static Date dayTime(Date date, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
