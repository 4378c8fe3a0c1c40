// Stand-in for the suite's item sale control: the items a sale org and sale channel may sell to an order channel
// (enabled, audited, and not in a no-sale row ocdbd_itemnsalecontrol: saleorg, salechannel, orderchannel, item).
// No sale org: null.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ItemNSaleControlUtil {
    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        if (saleOrgId == 0) return null;
        List<Long> noSale = new ArrayList<>();
        QFilter control = new QFilter("saleorg", "=", saleOrgId).and("salechannel", "=", saleChannelId).and("orderchannel", "=", orderChannelId);
        for (DynamicObject row : Store.find("ocdbd_itemnsalecontrol", control.toArray())) noSale.add(row.getLong("item"));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("id", "not in", noSale));
        return filters;
    }

    /** the items a sale org and channel may sell, whoever orders */
    public static List<QFilter> getItemFilterNosr(long saleOrgId, long saleChannelId, List<Long> itemIds, QFilter itemFilter) {
        return getItemFilterBySaleChannel(saleOrgId, saleChannelId, 0L);
    }
}
