// Stand-in for the channel portal's user info: the login context the platform stand-in keeps (B2BUserHelper:
// the login channel), customers (ocdbd_channel rows), sale orgs (bos_org rows) and user positions (the departments
// of bos_user's entryentity) from the store.
package kd.occ.ocepfp.core.servicehelper.userinfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import standin.Store;

public class UserInfoHelper {
    /** the channels the user works for: the channel of the login context */
    public static List<Long> getUserSetChannelIds() {
        List<Long> ids = new ArrayList<>();
        long[] login = Store.LOGINS.get(RequestContext.get().getCurrUserId());
        if (login != null && login[0] != 0) ids.add(login[0]);
        return ids;
    }

    public static long getLoginCustomerId() {
        return B2BUserHelper.getLoginChannelId();
    }

    /** the login customer, its channel id as channel; null when no channel is logged in */
    public static DynamicObject getLoginCustomerEntityNoCache() {
        DynamicObject customer = getCustomerEntryById(getLoginCustomerId());
        if (customer != null) customer.set("channel", customer.getPkValue());
        return customer;
    }

    public static DynamicObject getCustomerEntryById(long channelId) {
        return BusinessDataServiceHelper.loadSingle(channelId, "ocdbd_channel");
    }

    public static DynamicObject getSaleOrgById(long saleOrgId) {
        return BusinessDataServiceHelper.loadSingle(saleOrgId, "bos_org");
    }

    /** the user's positions: rows with org (the department) */
    public static DynamicObjectCollection getUserPositionByUserId(long userId) {
        return QueryServiceHelper.query("bos_user", "entryentity.dpt as org", new QFilter("id", "=", userId).toArray());
    }

    /** the customers (channels) the user is authorised for: ocdbd_channeluser rows */
    public static List<Object> getLoginAuthrizedCustomer() {
        return new ArrayList<>(CUserHelper.getAuthorizedChannelIdList());
    }
}
