// Stand-in for the suite's order-quantity rules: rule rows (ocdbd_orderquantity: saleorg, orderchannel (0 = every
// channel), item, unit, auxpty (0 = every one), qty (the multiple), minqty); the channel's own rule wins.
// Gives {qty, minqty}, null when no rule applies.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderQuantityUtil {
    public static Map<String, BigDecimal> getOrderQuantityRlue(long saleOrgId, long orderChannelId, long itemId, long unitId, long auxptyId, IPageCache pageCache) {
        QFilter filter = new QFilter("saleorg", "=", saleOrgId).and("item", "=", itemId).and("unit", "=", unitId)
                .and("orderchannel", "in", List.of(0L, orderChannelId)).and("auxpty", "in", List.of(0L, auxptyId));
        return QueryServiceHelper.query("ocdbd_orderquantity", "orderchannel,auxpty,qty,minqty", filter.toArray()).stream()
                .max(Comparator.comparing((DynamicObject r) -> r.getLong("orderchannel") != 0).thenComparing(r -> r.getLong("auxpty") != 0))
                .map(r -> {
                    Map<String, BigDecimal> rule = new HashMap<>();
                    rule.put("qty", r.getBigDecimal("qty"));
                    rule.put("minqty", r.getBigDecimal("minqty"));
                    return rule;
                }).orElse(null);
    }
}
