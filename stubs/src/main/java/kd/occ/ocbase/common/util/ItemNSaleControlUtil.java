// Stand-in for the suite's item sale control: the items a sale org or channel may sell, from the item rows
// (ocdbd_iteminfo: enabled and audited).
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ItemNSaleControlUtil {
    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }

    public static List<QFilter> getItemFilterNosr(long saleOrgId, long saleChannelId, List<Long> itemIds, QFilter itemFilter) {
        return getItemFilterBySaleChannel(saleOrgId, saleChannelId, 0L);
    }
}
