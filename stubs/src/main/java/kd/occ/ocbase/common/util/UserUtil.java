// Stand-in for the suite's user helper: the logged-in user from the store.
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;

public class UserUtil {
    public static long getCurrUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static DynamicObject getUserInfo() {
        return BusinessDataServiceHelper.loadSingle(getCurrUserId(), "bos_user");
    }

    /** the channels the current user may act for */
    public static QFilter getAuthorizedCommonUserOwnersFilter() {
        return new QFilter("id", "in", CUserHelper.getAuthorizedChannelIdList());
    }
}
