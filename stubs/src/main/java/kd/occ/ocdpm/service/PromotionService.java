// Stand-in for the promotion app's engine: matches a saved order against the enabled policy rows of its sale org
// (ocdpm_promotionpolicy: saleorg, enable, item, condition A by qty / B by amount, achieve, deductamount, giftitem,
// giftunit, giftqty, giftprice (add-on price), betweengrouptype, ingrouptype; or several such gifts in entry gifts, each
// with its presentgroupno), when the org runs promotions. Each full
// "achieve" of the policy's goods rows earns the deduction (split over the rows by their share) and the gifts once.
package kd.occ.ocdpm.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.entity.PromotionDetailParams;
import standin.Store;

public class PromotionService {
    public static List<PromotionDetailParams> calculateBillPromotion(String billFormId, Long billId) {
        List<PromotionDetailParams> out = new ArrayList<>();
        DynamicObject bill = Store.load(billFormId, billId);
        if (bill == null || !OpenPromotionService.isOpen(bill.getLong("saleorgid_id"))) return out;
        QFilter filter = new QFilter("saleorg", "=", bill.getLong("saleorgid_id")).and("enable", "=", "1");
        int seq = 0;
        for (DynamicObject policy : Store.find("ocdpm_promotionpolicy", filter.toArray())) {
            boolean byQty = "A".equals(policy.getString("condition"));
            List<DynamicObject> rows = new ArrayList<>();
            BigDecimal whole = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("goodslist")) {
                if (row.getLong("itemid_id") != policy.getLong("item") || row.getBoolean("ispresent") || row.getBoolean("ispromotion")) continue;
                rows.add(row);
                whole = whole.add(row.getBigDecimal(byQty ? "qty" : "taxamount"));
            }
            BigDecimal achieve = policy.getBigDecimal("achieve");
            if (rows.isEmpty() || achieve.signum() <= 0 || whole.compareTo(achieve) < 0) continue;
            BigDecimal times = whole.divide(achieve, 0, RoundingMode.DOWN);
            BigDecimal deduct = policy.getBigDecimal("deductamount").multiply(times);
            seq++;
            for (DynamicObject row : rows) {
                PromotionDetailParams a = detail(policy, seq, "A");
                a.itemId = row.getLong("itemid_id");
                a.auxptyId = row.getLong("auxptyid_id");
                a.unitId = row.getLong("unitid_id");
                a.detailId = Store.toLong(row.getPkValue());
                a.achieveScalar = row.getBigDecimal(byQty ? "qty" : "taxamount");
                a.wholeAchieveScalar = whole;
                a.deductAmount = deduct.multiply(a.achieveScalar).divide(whole, 2, RoundingMode.HALF_UP);
                a.priceDiscountAmount = row.getBigDecimal("taxamount");
                a.totalAmount = a.priceDiscountAmount.subtract(a.deductAmount);
                out.add(a);
            }
            List<DynamicObject> gifts = new ArrayList<>(policy.getDynamicObjectCollection("gifts"));
            if (policy.getLong("giftitem") != 0) gifts.add(policy);
            for (DynamicObject gift : gifts) {
                PromotionDetailParams b = detail(policy, seq, "B");
                b.itemId = gift.getLong("giftitem");
                b.unitId = gift.getLong("giftunit");
                b.giftQty = gift.getBigDecimal("giftqty").multiply(times);
                b.gexPrice = gift.getBigDecimal("giftprice");
                b.pgGroupNo = gift.getLong("presentgroupno");
                b.typeBetGroupId = policy.getLong("betweengrouptype");
                b.typeInGroupId = gift.getLong("ingrouptype");
                out.add(b);
            }
        }
        return out;
    }

    private static PromotionDetailParams detail(DynamicObject policy, int seq, String rowType) {
        PromotionDetailParams d = new PromotionDetailParams();
        d.id = Store.toLong(policy.getPkValue());
        d.rowType = rowType;
        d.proCondition = policy.getString("condition");
        d.resultSeq = seq;
        return d;
    }
}
