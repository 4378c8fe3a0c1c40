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
        return join(items, separator);
    }

    public static String join(Object[] array, String separator) {
        return java.util.Arrays.stream(array).map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
    }
}
