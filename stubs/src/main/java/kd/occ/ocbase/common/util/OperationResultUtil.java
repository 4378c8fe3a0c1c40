// Stand-in for the suite's operation result helper: the error text of a failed operation.
package kd.occ.ocbase.common.util;

import kd.bos.entity.operate.result.OperationResult;

public class OperationResultUtil {
    public static String getErrorInfoMsg(OperationResult result) {
        return result.getMessage();
    }
}
