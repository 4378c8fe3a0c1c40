// Stand-in for the suite's price service: prices from the store's price rows (ocdbd_itemprice: saleorg, channel
// (0 = every channel), item, auxpty (0 = every one), unit, currency, minqty (ladder), price, policyprice, discount %).
// The most specific row wins: the channel's own over the common one, the aux property's own, then the highest ladder.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

public class PriceServiceUtil {
    public static PriceFetchResult getItemPrice(PriceFetchParam param) {
        PriceFetchResult result = find(param);
        return result != null ? result : new PriceFetchResult(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public static Map<String, PriceFetchResult> batchGetItemPrice(List<PriceFetchParam> params) {
        Map<String, PriceFetchResult> map = new HashMap<>();
        for (PriceFetchParam p : params) {
            PriceFetchResult result = find(p);
            if (result != null) map.put(p.getParamUniKey(), result);
        }
        return map;
    }

    private static PriceFetchResult find(PriceFetchParam p) {
        QFilter filter = new QFilter("saleorg", "=", p.saleOrgId).and("item", "=", p.itemId).and("unit", "=", p.unitId)
                .and("currency", "=", p.currencyId).and("channel", "in", List.of(0L, p.priceChannelId))
                .and("auxpty", "in", List.of(0L, p.auxptyId)).and(new QFilter("minqty", "<=", p.qty == null ? BigDecimal.ZERO : p.qty).or("minqty", "is null", null));
        return QueryServiceHelper.query("ocdbd_itemprice", "channel,auxpty,minqty,price,policyprice,discount", filter.toArray()).stream()
                .max(Comparator.comparing((DynamicObject r) -> r.getLong("channel") != 0).thenComparing(r -> r.getLong("auxpty") != 0)
                        .thenComparing(r -> r.getBigDecimal("minqty")))
                .map(r -> new PriceFetchResult(r.getBigDecimal("price"), r.getBigDecimal("policyprice"), r.getBigDecimal("discount")))
                .orElse(null);
    }
}
