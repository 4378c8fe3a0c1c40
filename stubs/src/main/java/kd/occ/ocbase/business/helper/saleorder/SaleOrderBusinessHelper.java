// Stand-in for the suite's sale-order service: available balances summed from the account balance rows
// (ocdbd_accountbalance: settleorg, customer, channel, salechannel, currency, accounttype, balance); a key given as 0
// is not a condition. The push of a channel's (valet) order to an org order: the sale channel orders the lines not yet
// pushed from its sale org (its enabled supply relation A), the lines keep the pushed base quantity (joinorderbaseqty).
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SaleOrderBusinessHelper {
    public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long channelId, long saleChannelId, long currencyId, long accountTypeId) {
        QFilter filter = new QFilter("accounttype", "=", accountTypeId);
        String[] keys = { "settleorg", "customer", "channel", "salechannel", "currency" };
        long[] values = { settleOrgId, customerId, channelId, saleChannelId, currencyId };
        for (int i = 0; i < keys.length; i++) if (values[i] != 0) filter.and(keys[i], "=", values[i]);
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_accountbalance", "balance", filter.toArray())) balance = balance.add(row.getBigDecimal("balance"));
        return balance;
    }

    public static void autoPushSaleOrderBill(DynamicObject[] saleOrders) {
        for (DynamicObject order : saleOrders) {
            QFilter filter = new QFilter("orderchannel", "=", order.getLong("salechannelid")).and("saleorg", "=", order.getLong("saleorgid"))
                    .and("supplyrelation", "=", "A").and("enable", "=", "1");
            DynamicObject auth = QueryServiceHelper.queryOne("ocdbd_channel_authorize", "id", filter.toArray());
            if (auth == null) throw new IllegalStateException("订单" + order.getString("number") + "的销售渠道没有销售组织的供货关系，不能转要货订单。");
            DynamicObject orgOrder = new DynamicObject(order.getDynamicObjectType());
            orgOrder.set("billtypeid", 100000L);
            orgOrder.set("saleorgid", order.getLong("saleorgid"));
            orgOrder.set("settlecurrency", order.getLong("settlecurrency"));
            orgOrder.set("orderchannelid", order.getLong("salechannelid"));
            orgOrder.set("supplierid", auth.getLong("id"));
            orgOrder.set("supplyrelation", "A");
            orgOrder.set("isvaletorder", "0");
            orgOrder.set("orderdate", new Date());
            orgOrder.set("billstatus", "A");
            orgOrder.set("srcbillid", order.getPkValue());
            DynamicObjectCollection rows = orgOrder.getDynamicObjectCollection("itementry");
            for (DynamicObject line : order.getDynamicObjectCollection("itementry")) {
                if (line.getBigDecimal("joinorderbaseqty").signum() != 0) continue;
                DynamicObject row = rows.addNew();
                for (String key : new String[] { "itemid", "materialid", "auxptyid", "unitid", "baseunitid", "alterqty", "qty", "baseqty" }) row.set(key, line.get(key));
                row.set("srcbillentryid", line.getPkValue());
                line.set("joinorderbaseqty", line.getBigDecimal("baseqty").signum() != 0 ? line.getBigDecimal("baseqty") : line.getBigDecimal("qty"));
            }
            if (!rows.isEmpty()) SaveServiceHelper.save(new DynamicObject[] { orgOrder, order });
        }
    }
}
