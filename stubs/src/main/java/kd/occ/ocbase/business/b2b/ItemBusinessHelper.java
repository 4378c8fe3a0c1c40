// Stand-in for the suite's item helper: the current user's followed items (ocdbd_item_attention rows).
package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ItemBusinessHelper {
    public static int getAttentionCount() {
        return Store.find("ocdbd_item_attention", new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray()).size();
    }
}
