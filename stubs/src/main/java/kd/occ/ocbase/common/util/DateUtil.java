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
}
