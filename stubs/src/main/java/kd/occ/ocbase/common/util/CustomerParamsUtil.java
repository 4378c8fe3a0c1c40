// Stand-in for the suite's customer parameters of a sale org: the receipt use type (app parameter ocdbd recusetype of
// the org, bos_appparam rows; "0" = offsets are not entered by hand).
package kd.occ.ocbase.common.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class CustomerParamsUtil {
    public static String getRecUseType(long saleOrgId) {
        AppParam param = new AppParam();
        param.setAppId("ocdbd");
        param.setOrgId(saleOrgId);
        Object v = SystemParamServiceHelper.loadAppParameterFromCache(param, "recusetype");
        return v == null ? "" : v.toString();
    }
}
