// Stand-in for the suite's customer parameters of a sale org: the receipt use type (app parameter ocdbd recusetype,
// "0" = offsets are not entered by hand).
package kd.occ.ocbase.common.util;

public class CustomerParamsUtil {
    public static String getRecUseType(long saleOrgId) {
        Object v = SysParamsUtil.param("ocdbd", saleOrgId, "recusetype");
        return v == null ? "" : v.toString();
    }
}
