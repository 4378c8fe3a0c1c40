// Stand-in for the suite's channel deployment settings: the promotion deduction rule (app parameter ocdbd
// promotiontype, "" when not set).
package kd.occ.ocbase.common.util;

public class ChannelDeployUtil {
    public static String getPromotionType() {
        Object v = SysParamsUtil.param("ocdbd", 0, "promotiontype");
        return v == null ? "" : v.toString();
    }
}
