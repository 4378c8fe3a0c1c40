// Stand-in for the suite's promotion result row: one condition goods row (rowType A) or gift row (B) of a policy
// the promotion service matched (ids of the policy, goods, order entry, gift group and group types; amounts).
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class PromotionDetailParams {
    public long id, itemId, auxptyId, groupId, unitId, detailId, pgGroupNo, typeBetGroupId, typeInGroupId, sourceEntryId;
    public String rowType, proCondition;
    public BigDecimal achieveScalar = BigDecimal.ZERO, wholeAchieveScalar = BigDecimal.ZERO, priceDiscountAmount = BigDecimal.ZERO, promotionPrice = BigDecimal.ZERO, totalAmount = BigDecimal.ZERO, discount = BigDecimal.ZERO, wholeDiscountRate = BigDecimal.ZERO, deductAmount = BigDecimal.ZERO, giftQty = BigDecimal.ZERO;
    /** add-on price of a gift, null when none */
    public BigDecimal gexPrice;
    public int resultSeq;

    public long getId() {
        return id;
    }

    public long getItemId() {
        return itemId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getUnitId() {
        return unitId;
    }

    public long getDetailId() {
        return detailId;
    }

    public long getPgGroupNo() {
        return pgGroupNo;
    }

    public long getTypeBetGroupId() {
        return typeBetGroupId;
    }

    public long getTypeInGroupId() {
        return typeInGroupId;
    }

    public long getSourceEntryId() {
        return sourceEntryId;
    }

    public String getRowType() {
        return rowType;
    }

    public String getProCondition() {
        return proCondition;
    }

    public BigDecimal getAchieveScalar() {
        return achieveScalar;
    }

    public BigDecimal getWholeAchieveScalar() {
        return wholeAchieveScalar;
    }

    public BigDecimal getPriceDiscountAmount() {
        return priceDiscountAmount;
    }

    public BigDecimal getPromotionPrice() {
        return promotionPrice;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public BigDecimal getWholeDiscountRate() {
        return wholeDiscountRate;
    }

    public BigDecimal getDeductAmount() {
        return deductAmount;
    }

    public BigDecimal getGiftQty() {
        return giftQty;
    }

    public BigDecimal getGexPrice() {
        return gexPrice;
    }

    public int getResultSeq() {
        return resultSeq;
    }

    public void setSourceEntryId(long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }
}
