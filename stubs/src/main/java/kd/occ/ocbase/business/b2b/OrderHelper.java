// Stand-in for the suite's B2B order helper: price requests, the price detail of a price answer, and an item's price.
package kd.occ.ocbase.business.b2b;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.PriceServiceUtil;

public class OrderHelper {
    public static PriceFetchParam builderPriceFetchParam(long saleOrgId, long priceChannelId, long itemId, long auxptyId, long unitId, long currencyId, BigDecimal qty) {
        PriceFetchParam param = new PriceFetchParam(saleOrgId, priceChannelId, itemId, auxptyId, unitId, currencyId);
        param.setQty(qty);
        return param;
    }

    /** actualtaxprice: the policy price, else the list price, less the discount rate, in the currency's price precision */
    public static Map<String, Object> getPriceMap(PriceFetchResult result, DynamicObject currency, BigDecimal qty, BigDecimal taxRate,
            BigDecimal discountRate, BigDecimal discountAmount) {
        BigDecimal price = result.getPolicyPrice().signum() != 0 ? result.getPolicyPrice() : result.getItemPrice();
        BigDecimal rate = BigDecimal.ONE.subtract(result.getDiscount().movePointLeft(2));
        int precision = currency != null && currency.containsProperty("priceprecision") ? currency.getInt("priceprecision") : 2;
        Map<String, Object> map = new HashMap<>();
        map.put("actualtaxprice", price.multiply(rate).setScale(precision, RoundingMode.HALF_UP));
        return map;
    }

    /** the actual tax price of an item from the price rows: the supplier's (sale channel's, else the org's) price for the price channel */
    public static BigDecimal getActualTaxPrice(long saleOrgId, long priceChannelId, long saleChannelId, long itemId, long auxptyId, long unitId, long currencyId, BigDecimal qty) {
        PriceFetchParam param = builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxptyId, unitId, currencyId, qty);
        param.setOwnerId(saleChannelId);
        param.setChannelSupplyRelation(saleChannelId > 0 ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
        DynamicObject currency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
        return (BigDecimal) getPriceMap(PriceServiceUtil.getItemPrice(param), currency, qty, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO).get("actualtaxprice");
    }
}
