/*
 * Collects the expense types configured on bill-building settings into a list of distinct ids.
 */
package kd.occ.ocbmall.business.marketcost;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 市场费用
 */
public class MarketCostHelper {

    /**
     * 建单配置（ocdbd_billconfig）中已配置的费用类型
     * @return 费用类型id，去重
     */
    public static List<Long> getAllBillConfigExpensetype() {
        // A null filter reads every config row. Rows without an expense type read as 0 and are
        // dropped before duplicates are removed.
        return QueryServiceHelper.query("ocdbd_billconfig", "expensetype", null).stream()
                .map(r -> r.getLong("expensetype")).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }
}
