// Stand-in for the suite's market-cost budget service, over budget rows (ocmem_budgetcosts: number, dept, orderchannel,
// currency, expensetype, begindate, enddate, availableamount): the budget of those keys whose period holds the date.
package kd.occ.ocbase.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BudgetCostsHelper {
    public static DynamicObject queryBudgetCostsInfo(long deptId, long orderChannelId, long currencyId, long expenseTypeId, Date date) {
        QFilter filter = new QFilter("dept", "=", deptId).and("orderchannel", "=", orderChannelId).and("currency", "=", currencyId)
                .and("expensetype", "=", expenseTypeId).and("begindate", "<=", date).and("enddate", ">=", date);
        return QueryServiceHelper.queryOne("ocmem_budgetcosts", "number,availableamount", filter.toArray());
    }
}
