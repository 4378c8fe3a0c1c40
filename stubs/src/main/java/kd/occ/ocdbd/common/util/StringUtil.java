// Stand-in for the suite's base string helper.
package kd.occ.ocdbd.common.util;

public class StringUtil {
    public static boolean isNotNull(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
