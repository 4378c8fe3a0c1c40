// Stand-in for the platform's system parameters: rows of bos_appparam (app, org, and one column per parameter).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_appparam", key,
                new QFilter("app", "=", param.getAppId()).and("org", "=", param.getOrgId()).toArray());
        return row == null ? null : row.get(key);
    }
}
