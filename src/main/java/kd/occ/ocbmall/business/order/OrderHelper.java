package kd.occ.ocbmall.business.order;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbmall.business.item.ItemHelper;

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
}
