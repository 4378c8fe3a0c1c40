// Stand-in for the suite's base-data string helper.
package kd.occ.ocdbd.common.util;

public class StringUtil {
    public static boolean isNull(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object o) {
        return !isNull(o);
    }
}
