// Stand-in for the platform's operation service: runs an operation on stored bills (standin.Forms.operate).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Forms;
import standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(entityNumber, pk);
            if (bill == null) {
                result.setSuccess(false);
                result.setMessage("数据不存在：" + pk);
            } else {
                Forms.operate(operationKey, bill, result);
            }
        }
        return result;
    }
}
