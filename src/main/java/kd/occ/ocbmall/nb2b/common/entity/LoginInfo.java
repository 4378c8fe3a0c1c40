/*
 * Holds one channel id that is set at construction and is only read afterwards.
 */
package kd.occ.ocbmall.nb2b.common.entity;

/**
 * 订货平台登录信息
 */
public class LoginInfo {

    // 登录渠道
    private long channelId;

    public LoginInfo(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelId() {
        return channelId;
    }
}
