// Stand-in for the suite's sale-order helper: the order channels a sale org (or a sale channel of it, with a supply
// relation) supplies (enabled ocdbd_channel_authorize rows).
package kd.occ.ocbase.common.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

public class SaleOrderUtil {
    public static Set<Long> getOrderChannelIdBySaleOrg(Object saleOrgId) {
        QFilter filter = new QFilter("saleorg", "=", Store.toLong(saleOrgId)).and("enable", "=", "1");
        return QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel", filter.toArray()).stream()
                .map(r -> r.getLong("orderchannel")).collect(Collectors.toSet());
    }

    public static Set<Long> getOrderChannelIds(long saleChannelId, long saleOrgId, String supplyRelation) {
        QFilter filter = new QFilter("salechannel", "=", saleChannelId).and("saleorg", "=", saleOrgId)
                .and("supplyrelation", "=", supplyRelation).and("enable", "=", "1");
        return QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel", filter.toArray()).stream()
                .map(r -> r.getLong("orderchannel")).collect(Collectors.toSet());
    }
}
