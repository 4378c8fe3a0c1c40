/*
 * Reads the logged-in channel id from B2BUserHelper and returns it either as a bare long or
 * wrapped in a LoginInfo.
 */
package kd.occ.ocbmall.nb2b.business.user;

import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbmall.nb2b.common.entity.LoginInfo;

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

    /**
     * 当前登录信息（登录渠道）
     */
    public static LoginInfo getLoginCustomerEntity(boolean isCache) {
        // Each call builds a new LoginInfo from the current channel id.
        return new LoginInfo(B2BUserHelper.getLoginChannelId());
    }
}
