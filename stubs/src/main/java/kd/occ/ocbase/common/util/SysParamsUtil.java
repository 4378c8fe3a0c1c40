// Stand-in for the suite's system parameters, read from the app parameter rows (bos_appparam: app, org, key, value;
// org 0 for the whole system): ocbsoc orderquantitystrongcontrol, ocdbd orgpattern (the region org pattern).
package kd.occ.ocbase.common.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Store;

public class SysParamsUtil {
    /** an app parameter of an org (0: the system's) */
    static Object param(String app, long orgId, String key) {
        AppParam param = new AppParam();
        param.setAppId(app);
        param.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
    }

    public static boolean isOrderQuantityStrongControl() {
        Object v = param("ocbsoc", 0, "orderquantitystrongcontrol");
        return v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    public static long getOrgPatternId() {
        return Store.toLong(param("ocdbd", 0, "orgpattern"));
    }
}
