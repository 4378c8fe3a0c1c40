package kd.occ.ocbmall.business.channelauthorize;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道授权（供货关系）
 */
public class ChannelAuthHelper {

    /**
     * 代客下单可用的要货订单单据类型：渠道订单（下单类型 B）
     */
    public static List<Long> getBillTypeIdForValetOrder(String channelProperty) {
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
