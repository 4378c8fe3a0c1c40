/*
 * Supports the ordering platform's order pages. It lists the items that a supplier (a sale org or
 * a sale channel) may supply to an ordering channel, either whole or one page at a time, and
 * prices an item through the shared price service. It also reads and writes the current user's
 * cart rows, which are scoped by user, ordering channel, sale org and sale channel. Other methods
 * supply defaults for order line type, distribution mode and warehouse, along with unit
 * conversion, the knead-price switch and the promotion calculation call.
 */
package kd.occ.ocbmall.business.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.entity.PromotionDetailParams;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocepfp.common.entity.PageResult;

/**
 * 订货平台订单
 */
public class OrderHelper {

    /**
     * Columns fetched for each marketable item, including unit ids and the material's tax rate and
     * auxiliary-property flag.
     */
    private static final String MARKETABLE_GOODS_FIELDS = String.join(",", "id", "number", "name", "thumbnail",
            "picture1", "picture2", "picture3", "picture4", "picture5", "orderunit.id", "orderunit.name", "baseunit.id",
            "assistunit.id", "material", "material.taxrate.id", "material.taxrate.taxrate", "material.isuseauxpty");

    /**
     * 可分销商品：供货方（销售组织、销售渠道）可供订货渠道订货的商品
     */
    public static DynamicObjectCollection getMarketableGoods(long saleOrgId, long saleChannelId, long orderChannelId, QFilter itemFilter) {
        // The sale-control filters may come back null, in which case an empty list is used; the
        // status filter is appended either way.
        List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(ItemHelper.getItemStatusOcbmallQFilter(itemFilter, saleOrgId));
        // Sorted by item number, which fixes the order that paging slices.
        return QueryServiceHelper.query("ocdbd_iteminfo", MARKETABLE_GOODS_FIELDS, filters.toArray(new QFilter[0]), "number");
    }

    /**
     * 可分销商品分页查询（页码从1开始）
     */
    public static PageResult getMarketableGoodsPageResult(long saleOrgId, long saleChannelId, long orderChannelId, QFilter itemFilter, int pageIndex, int pageSize) {
        DynamicObjectCollection goods = getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, itemFilter);
        // The start index is clamped to the list size, so a page past the end is empty. With 25
        // items and size 10, page 3 gives rows 20–24 and page 4 gives none.
        int from = Math.min((pageIndex - 1) * pageSize, goods.size());
        PageResult pageResult = new PageResult();
        // Only this page's rows are wrapped, in a new collection of the same type.
        pageResult.setPageDatas(new DynamicObjectCollection(goods.getDynamicObjectType(), null, goods.subList(from, Math.min(from + pageSize, goods.size()))));
        return pageResult;
    }

    /**
     * 可分销商品id
     */
    public static List<Long> getMarketableGoodsId(long saleOrgId, long saleChannelId, long orderChannelId, QFilter itemFilter) {
        return getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, itemFilter).stream()
                .map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 构建取价参数
     */
    public static PriceFetchParam builderPriceFetchParam(long saleOrgId, long priceChannelId, long itemId, long auxptyId, long unitId, long currencyId) {
        // Fetches the price for a quantity of 1.
        return kd.occ.ocbase.business.b2b.OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxptyId, unitId, currencyId, BigDecimal.ONE);
    }

    /**
     * 商品实际含税单价（数量为1）
     */
    public static BigDecimal getPrice(long saleOrgId, long priceChannelId, long saleChannelId, long itemId, long auxptyId, long unitId, long currencyId) {
        return getActualTaxPrice(saleOrgId, priceChannelId, saleChannelId, itemId, auxptyId, unitId, currencyId, BigDecimal.ONE);
    }

    /**
     * 商品实际含税单价（按数量取阶梯价）
     */
    public static BigDecimal getPrice(long saleOrgId, long priceChannelId, long saleChannelId, long itemId, long auxptyId, long unitId, long currencyId, BigDecimal qty) {
        return getActualTaxPrice(saleOrgId, priceChannelId, saleChannelId, itemId, auxptyId, unitId, currencyId, qty);
    }

    /**
     * 商品实际含税单价
     */
    public static BigDecimal getActualTaxPrice(long saleOrgId, long priceChannelId, long saleChannelId, long itemId, long auxptyId, long unitId, long currencyId, BigDecimal qty) {
        PriceFetchParam param = kd.occ.ocbase.business.b2b.OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxptyId, unitId, currencyId, qty);
        // The sale channel is set as owner. A positive id selects channel supply; 0 means the sale
        // org supplies.
        param.setOwnerId(saleChannelId);
        param.setChannelSupplyRelation(saleChannelId > 0 ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
        // The item price result, the currency row, the quantity and three zero amounts go to
        // getPriceMap, and only its actualtaxprice entry is returned.
        Map<String, Object> priceMap = kd.occ.ocbase.business.b2b.OrderHelper.getPriceMap(PriceServiceUtil.getItemPrice(param), currency, qty,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        return (BigDecimal) priceMap.get("actualtaxprice");
    }

    /**
     * 当前用户购物车中的商品数量（订货渠道、供货方下的购物车行）
     */
    public static DynamicObjectCollection getCartData(List<String> itemIds, long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation) {
        // Limited to the current user's rows for the given items, ordering channel, sale org and
        // sale channel.
        QFilter filter = new QFilter("user", QFilter.equals, UserUtil.getCurrUserId());
        filter.and("item", QFilter.in, itemIds);
        filter.and("orderchannel", QFilter.equals, orderChannelId);
        filter.and("saleorg", QFilter.equals, saleOrgId);
        filter.and("salechannel", QFilter.equals, saleChannelId);
        return QueryServiceHelper.query("ocepfp_cart", "item,qty", filter.toArray());
    }

    /**
     * 删除购物车商品：按购物车id，指定商品时只删除其中这些商品
     */
    public static void deleteCartByIds(List<String> cartIds, List<String> itemIds) {
        QFilter filter = new QFilter("id", QFilter.in, cartIds);
        // A null itemIds deletes every listed cart row; a list limits deletion to those items.
        if (itemIds != null) {
            filter.and("item", QFilter.in, itemIds);
        }
        DeleteServiceHelper.delete("ocepfp_cart", filter.toArray());
    }

    /**
     * 修改购物车商品数量
     */
    public static void updateCartQtyById(long cartId, BigDecimal qty) {
        DynamicObject cart = BusinessDataServiceHelper.loadSingle(cartId, "ocepfp_cart");
        // An unknown cart id is ignored.
        if (cart != null) {
            cart.set("qty", qty);
            SaveServiceHelper.save(new DynamicObject[] { cart });
        }
    }

    /**
     * 加入购物车：当前用户从同一供货方订货的同一商品、单位、辅助属性已在购物车中时累加数量，数量不大于0的不加入
     */
    public static void saveCartByQuickOrder(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, List<DynamicObject> datas) {
        // Loaded once to supply the currency of new cart rows; the currency is 0 when the channel
        // is not found.
        DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
        // Keyed by item, unit and auxiliary property. Insertion order keeps first appearance, and
        // a repeated key reuses the same object instead of loading it again.
        Map<String, DynamicObject> carts = new LinkedHashMap<>();
        for (DynamicObject data : datas) {
            BigDecimal qty = data.getBigDecimal("qty");
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            QFilter filter = new QFilter("user", QFilter.equals, UserUtil.getCurrUserId()).and("orderchannel", QFilter.equals, orderChannelId)
                    .and("saleorg", QFilter.equals, saleOrgId).and("salechannel", QFilter.equals, saleChannelId)
                    .and("item", QFilter.equals, data.getLong("item")).and("unit", QFilter.equals, data.getLong("unit"))
                    .and("auxpty", QFilter.equals, data.getLong("auxpty"));
            String key = data.getLong("item") + "," + data.getLong("unit") + "," + data.getLong("auxpty");
            // Example: a stored cart row holds 5, and the input lists the same item, unit and
            // auxpty twice with 3 and 2. The first adds to the loaded row (8), the second finds it
            // in the map (10), and one row is saved.
            DynamicObject cart = carts.containsKey(key) ? carts.get(key) : BusinessDataServiceHelper.loadSingle("ocepfp_cart", "id,qty", filter.toArray());
            if (cart != null) {
                cart.set("qty", cart.getBigDecimal("qty").add(qty));
            } else {
                DynamicObject item = BusinessDataServiceHelper.loadSingle(data.getLong("item"), "ocdbd_iteminfo");
                cart = BusinessDataServiceHelper.newDynamicObject("ocepfp_cart");
                cart.set("user", UserUtil.getCurrUserId());
                cart.set("orderchannel", orderChannelId);
                cart.set("saleorg", saleOrgId);
                cart.set("salechannel", saleChannelId);
                cart.set("supplyrelation", supplyRelation);
                cart.set("item", data.getLong("item"));
                // Material comes from the item row; 0 when the item is not found.
                cart.set("materiel", item != null ? item.getLong("material_id") : 0L);
                cart.set("unit", data.getLong("unit"));
                cart.set("auxpty", data.getLong("auxpty"));
                cart.set("currency", orderChannel != null ? orderChannel.getLong("currency_id") : 0L);
                cart.set("qty", qty);
            }
            carts.put(key, cart);
        }
        // Every row touched, new or updated, is written in a single save.
        SaveServiceHelper.save(carts.values().toArray(new DynamicObject[0]));
    }

    /**
     * 商品选择过滤：仅可分销商品
     */
    public static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
        List<QFilter> filters = new ArrayList<>();
        // Runs the full marketable-goods query with no extra item filter just to collect the ids.
        filters.add(new QFilter("id", QFilter.in, getMarketableGoodsId(saleOrgId, saleChannelId, orderChannelId, null)));
        return filters;
    }

    /**
     * 购物车商品（商品、辅助属性、数量）
     */
    public static DynamicObjectCollection getCartData(QFilter filter) {
        return QueryServiceHelper.query("ocepfp_cart", "id,item,auxpty,unit,qty", filter.toArray());
    }

    /**
     * 默认订单行类型（已审核、已启用的默认行类型），没有时为0
     */
    public static long getDefaultOrderLineType() {
        return getDefaultId("ocdbd_orderlinetype");
    }

    /**
     * 默认配送方式，没有时为0
     */
    public static long getDefaultDistributionMode() {
        return getDefaultId("ocdbd_distributionmode");
    }

    private static long getDefaultId(String entity) {
        // Requires default, enabled and audited (status C); 0 when nothing matches.
        QFilter filter = new QFilter("isdefault", QFilter.equals, "1").and("enable", QFilter.equals, "1").and("status", QFilter.equals, "C");
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * 库存组织的默认仓库（默认的优先），没有时为0
     */
    public static long getDefaultWarehouseId(long stockOrgId) {
        QFilter filter = new QFilter("org", QFilter.equals, stockOrgId).and("enable", QFilter.equals, "1");
        // Sorts by isdefault descending and takes one row. A default warehouse is returned first;
        // otherwise some enabled warehouse of the org is returned.
        DynamicObjectCollection warehouses = QueryServiceHelper.query("bd_warehouse", "id", filter.toArray(), "isdefault desc", 1);
        return warehouses.isEmpty() ? 0L : warehouses.get(0).getLong("id");
    }

    /**
     * 单位换算：按物料的计量单位换算关系把数量从原单位换算为目标单位，无法换算时为0
     */
    public static BigDecimal unitConvert(BigDecimal qty, long targetUnitId, long srcUnitId, long materialId) {
        // This method takes the target unit before the source unit, while the helper takes source
        // then target; keep the order when editing either call.
        return UnitConvertHelper.calculateDestQty(qty, materialId, srcUnitId, targetUnitId);
    }

    /**
     * 是否允许捏价：销售组织的订货参数允许捏价（ocbsoc kneadprice）且已选商品
     */
    public static boolean getIsKneadPrice(long saleOrgId, DynamicObject item) {
        AppParam param = new AppParam();
        param.setAppId("ocbsoc");
        param.setOrgId(saleOrgId);
        Object kneadPrice = SystemParamServiceHelper.loadAppParameterFromCache(param, "kneadprice");
        // The parameter counts as on when it reads 1 or true; without an item the result is always
        // false.
        return item != null && kneadPrice != null && ("1".equals(kneadPrice.toString()) || Boolean.parseBoolean(kneadPrice.toString()));
    }

    /**
     * 整单促销测算：调用促销服务计算已保存订单的促销结果（A 条件商品行，B 赠品行）
     */
    @SuppressWarnings("unchecked")
    public static List<PromotionDetailParams> calculateBillPromotion(long orderId) {
        // Calls the promotion service by name with the demand order entity and the order id, and
        // casts the result to the list type unchecked.
        return (List<PromotionDetailParams>) DispatchServiceHelper.invokeBizService("occ", "ocdpm", "PromotionService", "calculateBillPromotion",
                "ocepfp_demandorder", orderId);
    }
}
