package kd.occ.ocbmall.nb2b.business.user;

import kd.occ.ocbase.business.b2b.B2BUserHelper;

/**
 * 订货平台登录用户信息
 */
public class UserInfoHelper {

    /**
     * 当前登录渠道
     */
    public static long getLoginCustomerId() {
        return B2BUserHelper.getLoginChannelId();
    }
}
