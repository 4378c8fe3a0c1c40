// Stand-in for the suite's channel deployment settings: the promotion deduction rule (system parameter promotiontype,
// "" when not set).
package kd.occ.ocbase.common.util;

public class ChannelDeployUtil {
    public static String getPromotionType() {
        return SysParamsUtil.get("promotiontype", "");
    }
}
