// Stand-in for the suite's common helper.
package kd.occ.ocbase.common.util;

import java.util.Collection;

public class CommonUtils {
    public static boolean isNull(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
