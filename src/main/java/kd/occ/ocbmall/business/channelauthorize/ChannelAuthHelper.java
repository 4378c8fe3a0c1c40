package kd.occ.ocbmall.business.channelauthorize;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道授权（供货关系）
 */
public class ChannelAuthHelper {

    /**
     * 授权关系：销售组织、供货渠道、供货关系
     */
    public static DynamicObject getChannelAuthById(long channelAuthId) {
        String selectField = String.join(",", "id", "saleorg", "salechannel", "supplyrelation");
        return QueryServiceHelper.queryOne("ocdbd_channel_authorize", selectField, new QFilter("id", "=", channelAuthId).toArray());
    }
}
