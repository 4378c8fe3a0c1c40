// Stand-in for the suite's sale-order service: available balances summed from the account balance rows
// (ocdbd_accountbalance: settleorg, customer, channel, salechannel, currency, accounttype, balance); a key given as 0
// is not a condition.
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
