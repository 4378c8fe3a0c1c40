// Stand-in for the suite's base-data string helper.
package kd.occ.ocdbd.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtil {
    public static String join(Object[] items, String separator) {
        return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static boolean isNull(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object o) {
        return !isNull(o);
    }
}
