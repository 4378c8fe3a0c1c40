// Stand-in for the suite's common helpers: the default operation options, empty collections.
package kd.occ.ocbase.common.util;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;

public class CommonUtils {
    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    public static boolean isNull(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
