/*
 * Reads supply authorizations between ordering channels and their suppliers. It also reads the
 * sales order bill types and material tax rates used when an order is built. The authorization
 * lookups share one field list, so every returned row has the same ids and names whichever method
 * produced it.
 */
package kd.occ.ocbmall.business.channelauthorize;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道授权（供货关系）
 */
public class ChannelAuthHelper {

    /**
     * Field list shared by the three authorization lookups. saleorg.name and salechannel.name come
     * back as flat columns beside the ids.
     */
    private static final String AUTH_FIELDS = String.join(",", "id", "name", "orderchannel", "saleorg", "salechannel", "supplyrelation",
            "saleorg.name", "salechannel.name");

    /**
     * 订货渠道的默认供货关系：已启用，默认的优先
     */
    public static DynamicObject getChannelAuthByOrderChannelId(long orderChannelId) {
        QFilter filter = new QFilter("orderchannel", "=", orderChannelId).and("enable", "=", "1");
        // Ordering by isdefault descending with a limit of one picks the default authorization, or
        // another enabled one when none is marked default. If there is no enabled authorization
        // the result is null.
        DynamicObjectCollection auths = QueryServiceHelper.query("ocdbd_channel_authorize", AUTH_FIELDS, filter.toArray(), "isdefault desc", 1);
        return auths.isEmpty() ? null : auths.get(0);
    }

    /**
     * 订货渠道与供货方（销售组织、销售渠道）的供货关系
     */
    public static DynamicObject getChannelAuth(long orderChannelId, long saleChannelId, long saleOrgId) {
        // All three ids must match and the row must be enabled. queryOne returns a single row or
        // null.
        QFilter filter = new QFilter("orderchannel", "=", orderChannelId).and("salechannel", "=", saleChannelId)
                .and("saleorg", "=", saleOrgId).and("enable", "=", "1");
        return QueryServiceHelper.queryOne("ocdbd_channel_authorize", AUTH_FIELDS, filter.toArray());
    }

    /**
     * 供货关系
     */
    public static DynamicObject getChannelAuthById(long authId) {
        return QueryServiceHelper.queryOne("ocdbd_channel_authorize", AUTH_FIELDS, new QFilter("id", "=", authId).toArray());
    }

    /**
     * 渠道性质可用的要货订单单据类型：直接供货（A）的渠道只能下组织订单（下单类型 A），其他渠道不限
     */
    public static List<Long> getBillTypeIdByChannelProperty(String channelProperty) {
        QFilter filter = new QFilter("billformid", "=", "ocbsoc_saleorder");
        // Only property A narrows the list to bill types whose customer owner is A. Any other
        // property, null included, gets every sales order bill type.
        if ("A".equals(channelProperty)) {
            filter.and("customerowner", "=", "A");
        }
        return QueryServiceHelper.query("bos_billtypeparameter", "billtype", filter.toArray()).stream()
                .map(r -> r.getLong("billtype")).collect(Collectors.toList());
    }

    /**
     * 代客下单可用的要货订单单据类型：渠道订单（下单类型 B）
     */
    public static List<Long> getBillTypeIdForValetOrder(String channelProperty) {
        // Selects bill types configured for the sales order form with customer owner B, one id per
        // parameter row.
        QFilter filter = new QFilter("billformid", "=", "ocbsoc_saleorder").and("customerowner", "=", "B");
        return QueryServiceHelper.query("bos_billtypeparameter", "billtype", filter.toArray()).stream()
                .map(r -> r.getLong("billtype")).collect(Collectors.toList());
    }

    /**
     * 物料的税率（taxrate.id、taxrate.taxrate），没有物料时为null
     */
    public static DynamicObject getTaxRateByMaterialId(long materialId) {
        return QueryServiceHelper.queryOne("bd_material", "taxrate.id,taxrate.taxrate", new QFilter("id", "=", materialId).toArray());
    }
}
