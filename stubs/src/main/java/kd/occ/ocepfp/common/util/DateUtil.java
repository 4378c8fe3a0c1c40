// Stand-in for the channel portal's date helper: yyyy-MM-dd text and back.
package kd.occ.ocepfp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String toDateStr(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date toDate4yyyyMMdd(String text) {
        try {
            return text == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
