// Stand-in for the channel portal's form service: runs a form operation on bills the way the platform stand-in does
// (standin.Forms.operate: on a form that declares its stored entity, save stores, submit/audit/... move billstatus).
package kd.occ.ocepfp.core.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocepfp.core.ExtCtx;
import standin.Forms;
import standin.Meta;

public class ExtFormServiceHelper {
    public static OperationResult executeOperate(ExtCtx ctx, String viewId, String opKey, DynamicObject[] dataObjects) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : dataObjects) Forms.operate(opKey, Meta.of(viewId), o, result);
        return result;
    }
}
