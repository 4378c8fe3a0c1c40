/*
 * Finds the promotions in force between an ordering channel and its supplier, and reports them per
 * item. Both public methods use the same query in getPromotions. One turns the matches into the
 * set of item ids that carry a promotion. The other turns them into a JSON list of each
 * promotion's labels, dates and description for a single item. Item ids are handled as strings
 * throughout.
 */
package kd.occ.ocbmall.business.cart;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * 购物车
 */
public class CartHelp {

    /**
     * 有促销的商品id：订货渠道可享受的供货方促销政策中包含的商品
     */
    public static HashSet<String> setPromotionLabel(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, List<String> itemIds) {
        HashSet<String> promotionItems = new HashSet<>();
        for (DynamicObject promotion : getPromotions(orderChannelId, saleOrgId, saleChannelId, supplyRelation, itemIds)) {
            for (DynamicObject itemEntry : promotion.getDynamicObjectCollection("itementry")) {
                String itemId = String.valueOf(itemEntry.getLong("item_id"));
                // The query only requires a promotion to contain at least one requested item, so
                // its other items are filtered out here. Because the result is a set, an item
                // covered by several promotions appears once.
                if (itemIds.contains(itemId)) {
                    promotionItems.add(itemId);
                }
            }
        }
        return promotionItems;
    }

    /**
     * 商品的促销政策：促销标签（lable）、生效日期、失效日期、描述
     */
    public static JSONArray getPromotionDetail(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, String itemId) {
        JSONArray promotionDetail = new JSONArray();
        for (DynamicObject promotion : getPromotions(orderChannelId, saleOrgId, saleChannelId, supplyRelation, Collections.singletonList(itemId))) {
            JSONObject policy = new JSONObject();
            // StringUtil.toList splits the labels string into a list, which is stored under the
            // key "lable".
            policy.put("lable", new JSONArray(StringUtil.toList(promotion.getString("labels"))));
            policy.put("effectiveDate", promotion.getDate("effectivedate"));
            policy.put("expirationDate", promotion.getDate("expirationdate"));
            policy.put("describe", promotion.getString("describe"));
            promotionDetail.add(policy);
        }
        return promotionDetail;
    }

    /**
     * 生效中的促销政策：已审核、在有效期内、适用订货渠道、由供货方（供货关系为渠道供货时为销售渠道，否则为销售组织）发布、包含商品
     */
    private static DynamicObject[] getPromotions(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, List<String> itemIds) {
        Date now = TimeServiceHelper.now();
        // A promotion matches only if all of these hold: status is C, the current server time lies
        // inside its inclusive date window, the ordering channel is in its channel entries, and at
        // least one requested item is in its item entries.
        QFilter filter = new QFilter("status", QFilter.equals, "C").and("effectivedate", "<=", now).and("expirationdate", ">=", now)
                .and("channelentry.channel", QFilter.equals, orderChannelId).and("itementry.item", QFilter.in, itemIds);
        // With a channel supply relation the supplier is the sale channel. Any other relation
        // matches on the sale org and also requires the sale channel to be empty, which leaves out
        // promotions that channels of that org issued.
        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
            filter.and("salechannel", QFilter.equals, saleChannelId);
        } else {
            filter.and("saleorg", QFilter.equals, saleOrgId).and("salechannel", "is null", null);
        }
        return BusinessDataServiceHelper.load("ocdpm_promotion", "id,describe,labels,effectivedate,expirationdate,itementry.item", filter.toArray());
    }
}
