package kd.occ.ocbmall.business.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbmall.business.item.ItemHelper;
import kd.occ.ocepfp.common.entity.PageResult;

/**
 * 订货平台订单
 */
public class OrderHelper {

    private static final String MARKETABLE_GOODS_FIELDS = String.join(",", "id", "number", "name", "thumbnail",
            "picture1", "picture2", "picture3", "picture4", "picture5", "orderunit.id", "orderunit.name", "baseunit.id",
            "assistunit.id", "material", "material.taxrate.taxrate", "material.isuseauxpty");

    /**
     * 可分销商品：供货方（销售组织、销售渠道）可供订货渠道订货的商品
     */
    public static DynamicObjectCollection getMarketableGoods(long saleOrgId, long saleChannelId, long orderChannelId, QFilter itemFilter) {
        QFilter filter = ItemHelper.getItemStatusOcbmallQFilter(itemFilter, saleOrgId);
        return QueryServiceHelper.query("ocdbd_iteminfo", MARKETABLE_GOODS_FIELDS, filter.toArray(), "number");
    }

    /**
     * 可分销商品分页查询（页码从1开始）
     */
    public static PageResult getMarketableGoodsPageResult(long saleOrgId, long saleChannelId, long orderChannelId, QFilter itemFilter, int pageIndex, int pageSize) {
        DynamicObjectCollection goods = getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, itemFilter);
        int from = Math.min((pageIndex - 1) * pageSize, goods.size());
        PageResult pageResult = new PageResult();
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
        param.setOwnerId(saleChannelId);
        param.setChannelSupplyRelation(saleChannelId > 0 ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
        Map<String, Object> priceMap = kd.occ.ocbase.business.b2b.OrderHelper.getPriceMap(PriceServiceUtil.getItemPrice(param), currency, qty,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        return (BigDecimal) priceMap.get("actualtaxprice");
    }

    /**
     * 当前用户购物车中的商品数量（订货渠道、供货方下的购物车行）
     */
    public static DynamicObjectCollection getCartData(List<String> itemIds, long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation) {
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
        if (cart != null) {
            cart.set("qty", qty);
            SaveServiceHelper.save(new DynamicObject[] { cart });
        }
    }

    /**
     * 加入购物车：当前用户从同一供货方订货的同一商品、单位、辅助属性已在购物车中时累加数量，数量不大于0的不加入
     */
    public static void saveCartByQuickOrder(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, List<DynamicObject> datas) {
        DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
        List<DynamicObject> carts = new ArrayList<>();
        for (DynamicObject data : datas) {
            BigDecimal qty = data.getBigDecimal("qty");
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            QFilter filter = new QFilter("user", QFilter.equals, UserUtil.getCurrUserId()).and("orderchannel", QFilter.equals, orderChannelId)
                    .and("saleorg", QFilter.equals, saleOrgId).and("salechannel", QFilter.equals, saleChannelId)
                    .and("item", QFilter.equals, data.getLong("item")).and("unit", QFilter.equals, data.getLong("unit"))
                    .and("auxpty", QFilter.equals, data.getLong("auxpty"));
            DynamicObject cart = BusinessDataServiceHelper.loadSingle("ocepfp_cart", "id,qty", filter.toArray());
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
                cart.set("materiel", item != null ? item.getLong("material_id") : 0L);
                cart.set("unit", data.getLong("unit"));
                cart.set("auxpty", data.getLong("auxpty"));
                cart.set("currency", orderChannel != null ? orderChannel.getLong("currency_id") : 0L);
                cart.set("qty", qty);
            }
            carts.add(cart);
        }
        SaveServiceHelper.save(carts.toArray(new DynamicObject[0]));
    }
}
