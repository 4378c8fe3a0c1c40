// Stand-in for the suite's system parameters: read from the store's parameter rows (ocbase_sysparam: key, value),
// each with the default a fresh installation has when no row is stored.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamsUtil {
    private static String get(String key, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("ocbase_sysparam", "value", new QFilter("key", "=", key).toArray());
        return row == null || row.getString("value") == null ? defaultValue : row.getString("value");
    }

    /** multi-unit ordering: A orders in the sale unit, else the unit and quantity are chosen in a dialog */
    public static String getMultiUnitOrder() {
        return get("multiunitorder", "A");
    }

    public static boolean isDisplayladdyprice() {
        return Boolean.parseBoolean(get("displayladdyprice", "false"));
    }

    public static int getQuickOrderQty() {
        return Integer.parseInt(get("quickorderqty", "1"));
    }

    public static boolean isItemPricePermitZero() {
        return Boolean.parseBoolean(get("itempricepermitzero", "false"));
    }
}
