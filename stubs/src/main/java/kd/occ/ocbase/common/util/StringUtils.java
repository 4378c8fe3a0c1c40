// Stand-in for the suite's string helper.
package kd.occ.ocbase.common.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNull(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object o) {
        return !isNull(o);
    }

    public static String join(String separator, Object[] items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) sb.append(sb.length() == 0 ? "" : separator).append(item);
        return sb.toString();
    }
}
