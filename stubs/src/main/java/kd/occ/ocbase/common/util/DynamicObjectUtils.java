// Stand-in for the suite's null-safe data-object reader.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    public static String getString(DynamicObject o, String key) {
        return o == null ? null : o.getString(key);
    }
}
