// Stand-in for the platform's string helper.
package kd.bos.message.service.pa.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
