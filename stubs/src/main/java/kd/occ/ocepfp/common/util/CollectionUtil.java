// Stand-in for the channel portal's collection helper.
package kd.occ.ocepfp.common.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isNotNull(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
