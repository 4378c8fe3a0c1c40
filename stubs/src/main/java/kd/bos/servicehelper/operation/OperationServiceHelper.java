// Stand-in for the platform's operation service: runs an operation on bills as the form engine does (standin.Forms).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Forms;
import standin.Meta;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : dataEntities) Forms.operate(operationKey, Meta.of(entityNumber), o, result);
        return result;
    }
}
