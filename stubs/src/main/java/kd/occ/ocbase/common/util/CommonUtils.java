// Stand-in for the suite's common helpers: the default operation options.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.OperateOption;

public class CommonUtils {
    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }
}
