// Stand-in for the suite's collection helper.
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.stream.Collectors;

public class CollectionUtil {
    public static List<Long> convertToLong(List<String> list) {
        return list.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
    }
}
