// Stand-in for the platform's base-data service: exchange rates from the store's rate rows (bd_exrate: exratetable,
// orgcur (from), cur (to), excval, effectdate); the latest rate in effect on the date, null when there is none.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static BigDecimal getExchangeRate(long exRateTableId, long srcCurrencyId, long targetCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", targetCurrencyId).and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
