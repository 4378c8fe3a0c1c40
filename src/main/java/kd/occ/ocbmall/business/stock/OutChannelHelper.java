/*
 * Supplies defaults and selectable ranges for a channel outbound bill: ordering channels for an
 * outbound channel, the default bill type, and the channel's currency and warehouses. Several
 * methods just forward to InChannelHelper, so both kinds of bill use the same lookups. Methods
 * returning a numeric id use 0 where there is no value.
 */
package kd.occ.ocbmall.business.stock;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.helper.CUserHelper;

/**
 * 渠道出库公共方法：出库渠道、要货渠道、单据类型、币别、仓库
 */
public class OutChannelHelper {

    /**
     * 出库渠道默认的要货渠道：只有一个要货渠道向它要货时取该渠道，否则为0
     */
    public static Long getOrderChannelId(Long outChannelId) {
        List<Long> orderChannelIds = getOrderChannelFilterRage(outChannelId);
        // Example: a single authorized ordering channel becomes the default. With none, or with
        // two, the result is 0 and the user must choose.
        return orderChannelIds.size() == 1 ? orderChannelIds.get(0) : 0L;
    }

    /**
     * 渠道出库单的默认单据类型，没有时为0
     */
    public static Long getDefaultBillTypeId() {
        QFilter filter = new QFilter("billformid", "=", "ococic_channeloutbill");
        filter.and("enable", "=", Checked.YES.toString());
        // The bill type must be enabled and marked default, and queryOne takes a single row.
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id", filter.toArray());
        return billType == null ? 0L : billType.getLong("id");
    }

    /**
     * 渠道的币别，没有时为0
     */
    public static Long getCurrencyID(Long channelId) {
        return InChannelHelper.getCurrencyID(channelId);
    }

    /**
     * 可选出库渠道：当前用户授权的渠道
     */
    public static List<Long> getOutChannelFilterRage() {
        return CUserHelper.getAuthorizedChannelIdList();
    }

    /**
     * 可选要货渠道：向出库渠道要货的渠道（已启用的供货授权）
     */
    public static List<Long> getOrderChannelFilterRage(Long outChannelId) {
        QFilter filter = new QFilter("salechannel", "=", outChannelId).and("enable", "=", Checked.YES.toString());
        // distinct makes an ordering channel appear once even if several enabled rows authorize
        // it.
        return QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel", filter.toArray()).stream()
                .map(r -> r.getLong("orderchannel")).distinct().collect(Collectors.toList());
    }

    /**
     * 渠道的可用仓库
     */
    public static List<Long> getWareHouseIDFilters(Long channelId) {
        return InChannelHelper.getWareHouseFilter(channelId);
    }

    /**
     * 渠道的默认仓库，没有时为0
     */
    public static Long getWareHouseID(Long channelId) {
        return InChannelHelper.getDefaultWareHouseIdByChannelId(channelId);
    }

    /**
     * 单据类型的出库方向：true 为正向出库（"1"），false 为退货方向（"2"）
     */
    public static boolean getInWay(Long billTypeId) {
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "inway", new QFilter("id", "=", billTypeId).toArray());
        // A missing bill type reads as false. Any inway value other than "2", empty included,
        // reads as true.
        return billType != null && !"2".equals(billType.getString("inway"));
    }
}
