// Stand-in for the suite's B2B user helper: the login context (channel, supply relation) of the current user,
// kept in the stand-in store, and the header badges (cart lines, attention items), recorded on the view.
package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import standin.Store;

public class B2BUserHelper {
    private static long[] context() {
        return Store.LOGINS.getOrDefault(RequestContext.get().getCurrUserId(), new long[2]);
    }

    public static long getLoginChannelId() {
        return context()[0];
    }

    public static long getLoginSupplyRelationId() {
        return context()[1];
    }

    public static void updateLoginInfo(long channelId, long supplyRelationId) {
        Store.LOGINS.put(RequestContext.get().getCurrUserId(), new long[] { channelId, supplyRelationId });
    }

    public static void setShopCarBadgeInfo(IFormView view) {
        view.record("badge shopcar " + B2BCartHelper.getShopCarCount());
    }

    public static void setMallShopCarBadgeInfo(IFormView view, boolean isReload) {
        view.record("mall badge shopcar " + B2BCartHelper.getShopCarCount());
    }

    public static void setAttentionBadgeInfo(IFormView view) {
        view.record("badge attention " + ItemBusinessHelper.getAttentionCount());
    }

    /** the login customer: channel (ocdbd_channel) and supplierid (ocdbd_channel_authorize); null when none */
    public static DynamicObject getLoginCustomerEntity(boolean useCache) {
        if (getLoginChannelId() == 0) return null;
        DynamicObject info = new DynamicObject(DynamicObjectType.of("ocbase_logininfo"));
        info.set("channel", getLoginChannelId());
        info.set("supplierid", getLoginSupplyRelationId());
        return info;
    }
}
