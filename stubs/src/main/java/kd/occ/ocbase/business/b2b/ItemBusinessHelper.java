// Stand-in for the suite's B2B item helper: the current user's attention and common-use rows
// (ocdbd_item_attention / ocdbd_item_commonuse: user, item key), and the item-status control filter.
package kd.occ.ocbase.business.b2b;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;
import standin.Store;

public class ItemBusinessHelper {
    /** the item-status system control adds nothing here: the mall's own status filter (ItemHelper) does the work */
    public static QFilter getItemStatusSysControlQFilter(long saleOrgId, long saleChannelId, long orderChannelId, QFilter filter, String billType) {
        return filter;
    }

    public static List<Long> queryAttentionItemIds(String entity, String itemKey) {
        return QueryServiceHelper.query(entity, itemKey, new QFilter("user", "=", UserUtil.getCurrUserId()).toArray()).stream()
                .map(r -> r.getLong(itemKey)).distinct().collect(Collectors.toList());
    }

    public static List<Long> queryAttentionItemIds(String entity, String itemKey, List<Long> itemIds) {
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId()).and(itemKey, "in", itemIds);
        return QueryServiceHelper.query(entity, itemKey, filter.toArray()).stream().map(r -> r.getLong(itemKey)).collect(Collectors.toList());
    }

    public static void saveItemAttention(List<Long> itemIds, String entity, String itemKey) {
        for (Long itemId : itemIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("user", UserUtil.getCurrUserId());
            row.set(itemKey, itemId);
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
    }

    public static void deleteItemAttention(List<Long> itemIds, String entity, String itemKey) {
        QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId()).and(itemKey, "in", itemIds);
        for (DynamicObject row : Store.find(entity, filter.toArray())) Store.delete(entity, row.getPkValue());
    }

    public static int getAttentionCount() {
        return queryAttentionItemIds("ocdbd_item_attention", "itemid").size();
    }
}
