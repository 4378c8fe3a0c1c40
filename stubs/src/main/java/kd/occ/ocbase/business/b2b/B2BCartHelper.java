// Stand-in for the suite's B2B cart helper: the current user's cart rows (ocepfp_cart).
package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class B2BCartHelper {
    public static int getShopCarCount() {
        return Store.find("ocepfp_cart", new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray()).size();
    }
}
