// Stand-in for the channel portal's string helper.
package kd.occ.ocepfp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtil {
    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) sb.append(sb.length() == 0 ? "" : separator).append(v);
        return sb.toString();
    }

    public static List<String> toList(String csv) {
        return isNull(csv) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(csv.split(",")));
    }

    public static boolean isNull(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }
}
