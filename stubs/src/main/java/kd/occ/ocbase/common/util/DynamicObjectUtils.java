// Stand-in for the suite's null-safe data-object reader.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    public static String getString(DynamicObject o, String key) {
        return o == null ? null : o.getString(key);
    }

    public static long getPkValue(DynamicObject o, String refKey) {
        return o == null ? 0L : o.getLong(refKey + "_id");
    }

    public static boolean getBoolean(DynamicObject o, String key) {
        return o != null && o.getBoolean(key);
    }
}
