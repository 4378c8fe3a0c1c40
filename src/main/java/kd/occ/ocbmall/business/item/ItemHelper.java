/*
 * Read-only lookups for the ordering platform's item data. They provide an orderable-status
 * filter, the enabled item-class tree, material, item and currency rows keyed by id, and per-entry
 * shipped quantities for demand orders. Each method runs its own queries and shares no state with
 * the others.
 */
package kd.occ.ocbmall.business.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品
 */
public class ItemHelper {

    /**
     * 订货平台可订货的商品状态：已审核、已启用
     */
    public static QFilter getItemStatusOcbmallQFilter(QFilter filter, long saleOrgId) {
        QFilter statusFilter = new QFilter("status", QFilter.equals, "C").and("enable", QFilter.equals, "1");
        // Status C and enable 1 are always required. A caller filter is ANDed on, and null leaves
        // the status filter alone.
        return filter == null ? statusFilter : statusFilter.and(filter);
    }

    /**
     * 商品分类树（启用的商品分类，按上级分类组织）
     */
    public static List<TreeNode> getItemClassTreeNodeList() {
        QFilter filter = new QFilter("enable", QFilter.equals, "1");
        // Sorted by number, so each parent's children are added in number order.
        DynamicObjectCollection classList = QueryServiceHelper.query("mdr_item_class", "id,name,parent", filter.toArray(), "number");
        Map<String, TreeNode> nodeMap = new HashMap<>();
        for (DynamicObject itemClass : classList) {
            String id = itemClass.getString("id");
            nodeMap.put(id, new TreeNode(itemClass.getString("parent"), id, itemClass.getString("name")));
        }
        List<TreeNode> rootList = new ArrayList<>();
        // Built in a second pass so a child may come before its parent in the query result. A
        // class whose parent is absent from the enabled set becomes a root.
        for (DynamicObject itemClass : classList) {
            TreeNode node = nodeMap.get(itemClass.getString("id"));
            TreeNode parent = nodeMap.get(itemClass.getString("parent"));
            if (parent != null) {
                parent.addChild(node);
            } else {
                rootList.add(node);
            }
        }
        return rootList;
    }

    /**
     * 物料信息（是否启用辅助属性等）
     */
    public static DynamicObject getMaterialInfo(long materialId) {
        return BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
    }

    /**
     * 商品信息
     * @return 商品id -> 商品（id、number、name、thumbnail、enableserial、modelnum、baseunit）
     */
    public static Map<Long, DynamicObject> getItemInfoMap(List<Long> itemIds) {
        String selectField = String.join(",", "id", "number", "name", "thumbnail", "enableserial", "modelnum", "baseunit");
        DynamicObjectCollection itemList = QueryServiceHelper.query("ocdbd_iteminfo", selectField, new QFilter("id", "in", itemIds).toArray());
        // When ids repeat, the first row is kept.
        return itemList.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (r1, r2) -> r1));
    }

    /**
     * 订单商品行的已出库数量：“分录id,商品id” -> 行（entryid、itemid、outstockqty：已审核渠道出库单中源单分录为该行的出库数量之和）
     */
    public static Map<String, DynamicObject> getItemOutStockQtyMap(List<Long> orderIds) {
        // The qty value selected under the alias outstockqty is overwritten below with the shipped
        // total.
        DynamicObjectCollection entries = QueryServiceHelper.query("ocepfp_demandorder", "goodslist.id as entryid,goodslist.itemid as itemid,goodslist.qty as outstockqty",
                new QFilter("id", "in", orderIds).toArray());
        Map<String, DynamicObject> outStockQtyMap = new HashMap<>();
        for (DynamicObject entry : entries) {
            // One query per order entry. Only audited (status C) outbound lines whose source entry
            // is this row are summed; 0 when none match.
            QFilter filter = new QFilter("billentry.srcbillentryid", "=", entry.getLong("entryid")).and("billstatus", "=", "C");
            BigDecimal outStockQty = QueryServiceHelper.query("ococic_channeloutbill", "billentry.quantity", filter.toArray()).stream()
                    .map(r -> r.getBigDecimal("billentry.quantity")).reduce(BigDecimal.ZERO, BigDecimal::add);
            entry.set("outstockqty", outStockQty);
            // The key joins the entry id and the item id with a comma, for example 1001,2002.
            outStockQtyMap.put(entry.getString("entryid") + "," + entry.getString("itemid"), entry);
        }
        return outStockQtyMap;
    }

    /**
     * 币别信息：币别id -> 币别（id、名称、单价精度、金额精度）
     */
    public static Map<Long, DynamicObject> getCurrencyInfoMap(List<Long> currencyIds) {
        DynamicObjectCollection currencies = QueryServiceHelper.query("bd_currency", "id,name,priceprecision,amtprecision",
                new QFilter("id", "in", currencyIds).toArray());
        // When ids repeat, the first row is kept.
        return currencies.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (r1, r2) -> r1));
    }

    /**
     * 商品信息：物料、销售单位、库存单位、基本单位、辅助单位、序列号单位（均为id），是否启用批号、序列号
     */
    public static DynamicObject getItemInfoById(long itemId) {
        String selectFields = String.join(",", "id", "material", "saleunit", "stockunit", "baseunit", "assistunit", "serialunit", "enablelot", "enableserial");
        return QueryServiceHelper.queryOne("ocdbd_iteminfo", selectFields, new QFilter("id", QFilter.equals, itemId).toArray());
    }
}
