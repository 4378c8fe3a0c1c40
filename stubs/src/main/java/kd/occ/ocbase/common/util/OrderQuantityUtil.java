// Stand-in for the suite's order-quantity rules: from the store's rule rows (ocdbd_orderquantity: saleorg,
// orderchannel (0 = every channel), item, unit, minqty, qty = the multiple); the channel's own rule wins.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.OrderQuantityResult;

public class OrderQuantityUtil {
    /** the rule: minqty and qty (the multiple), or null when none */
    public static Map<String, BigDecimal> getOrderQuantityRlue(long saleOrgId, long orderChannelId, long itemId, long unitId, long auxptyId, IPageCache pageCache) {
        QFilter filter = new QFilter("saleorg", "=", saleOrgId).and("item", "=", itemId).and("unit", "=", unitId)
                .and("orderchannel", "in", List.of(0L, orderChannelId));
        return QueryServiceHelper.query("ocdbd_orderquantity", "orderchannel,minqty,qty", filter.toArray()).stream()
                .max(Comparator.comparing(r -> r.getLong("orderchannel") != 0)).map(r -> {
                    Map<String, BigDecimal> rule = new HashMap<>();
                    rule.put("minqty", r.getBigDecimal("minqty"));
                    rule.put("qty", r.getBigDecimal("qty"));
                    return rule;
                }).orElse(null);
    }

    /** checks qty against the rule: at least minqty, a multiple of qty; isQuantity when a suggestion replaces it */
    public static OrderQuantityResult calOrderQuantity(long saleOrgId, long orderChannelId, long itemId, long unitId, long auxptyId, BigDecimal qty, IPageCache pageCache) {
        Map<String, BigDecimal> rule = getOrderQuantityRlue(saleOrgId, orderChannelId, itemId, unitId, auxptyId, pageCache);
        if (rule == null || qty == null) return new OrderQuantityResult(false, qty, null);
        BigDecimal suggest = qty.max(rule.get("minqty"));
        BigDecimal multiple = rule.get("qty");
        if (multiple.signum() > 0) suggest = suggest.divide(multiple, 0, RoundingMode.CEILING).multiply(multiple);
        if (suggest.compareTo(qty) == 0) return new OrderQuantityResult(false, qty, null);
        String msg = "订货数量需大于等于" + rule.get("minqty").stripTrailingZeros().toPlainString()
                + (multiple.signum() > 0 ? "且为" + multiple.stripTrailingZeros().toPlainString() + "的倍数" : "")
                + "，当前购买数量建议为" + suggest.stripTrailingZeros().toPlainString();
        return new OrderQuantityResult(true, suggest, msg);
    }
}
