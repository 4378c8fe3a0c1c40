// Stand-in for the channel portal's collection helper.
package kd.occ.ocepfp.common.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CollectionUtil {
    public static List<Long> convertToLong(List<String> list) {
        return list.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
    }

    public static boolean isNotNull(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
