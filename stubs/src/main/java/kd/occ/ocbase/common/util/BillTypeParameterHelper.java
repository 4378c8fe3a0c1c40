// Stand-in for the suite's bill-type parameters: the parameter row of a bill type (bos_billtypeparameter: billformid,
// billtype, customerowner A org / B channel, businesstype, tradetype); null when the type has none.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeParameterHelper {
    public static DynamicObject getBillTypeParameter(String formId, long billTypeId) {
        return BusinessDataServiceHelper.loadSingle("bos_billtypeparameter", "customerowner,businesstype,tradetype",
                new QFilter("billformid", "=", formId).and("billtype", "=", billTypeId).toArray());
    }

    public static DynamicObject getBillTypeParameterByConstants(String formId, long billTypeId) {
        return getBillTypeParameter(formId, billTypeId);
    }
}
