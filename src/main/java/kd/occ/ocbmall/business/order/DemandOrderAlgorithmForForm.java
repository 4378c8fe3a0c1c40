/*
 * Recalculates a demand order on the form when a line field changes, reading rows from the goods
 * list and writing results back through the form data. A change flows from calByChange into
 * calByEntryChange. That method first converts quantities or derives the tax-inclusive price, then
 * prices the row, then totals all rows, then reallocates the receipt offset rows. The steps must
 * run in this order because each one reads what the previous one wrote.
 */
package kd.occ.ocbmall.business.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

/**
 * 要货订单计算（表单）：读写订单表单数据。价格含税：
 * 折扣总额 = 单价优惠*批准数量 + 促销优惠 + 返利优惠；含税金额 = 批准数量*含税单价 - 折扣总额；
 * 税额 = 含税金额*税率/(100+税率)；金额 = 含税金额 - 税额；单价 = 含税单价/(1+税率/100)
 */
public class DemandOrderAlgorithmForForm implements DemandOrderAlgorithm {

    /**
     * Entry keys for the goods lines and for the receipt offset rows.
     */
    private static final String GOODS = "goodslist";
    private static final String REC = "recentryentity";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final ExtBillView view;
    private final BillFormData data;

    public DemandOrderAlgorithmForForm(ExtBillView view, BillFormData data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public void calByQty(int row) {
        // A quantity change needs no unit conversion, so it reuses the general path with a key
        // that matches neither special branch.
        calByEntryChange("qty", row);
    }

    @Override
    public void calByEntryChange(String fieldKey, int row) {
        DynamicObject entry = data.getEntryRowData(GOODS, row);
        if (entry == null) {
            return;
        }
        // The requested quantity or its unit determines the ordered, base and assist quantities.
        // These must be set before the row is priced from qty.
        if ("alterqty".equals(fieldKey) || "unitid".equals(fieldKey)) {
            calQtysByReqQty(row);
        } else if ("price".equals(fieldKey)) {
            // 改单价：含税单价 = 单价*(1+税率/100)
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            // Example: price 100 at tax rate 13 gives 100 × 1.13 = 113.0000, rounded half up to
            // four places.
            data.updateValue("taxprice", row, entry.getBigDecimal("price").multiply(BigDecimal.ONE.add(taxRate.divide(HUNDRED))).setScale(4, RoundingMode.HALF_UP));
        }
        calStandardPriceAndAmount(row);
        calTotalFields();
        calRecentryEntity();
    }

    @Override
    public void calByPriceAndTax(int row) {
        // A change to the tax-inclusive price or the unit discount only needs the row repriced, so
        // it uses the general path.
        calByEntryChange("taxprice", row);
    }

    @Override
    public void calByPriceDiscount(int row) {
        calByEntryChange("pricediscount", row);
    }

    @Override
    public void calQtysByReqQty(int row) {
        DynamicObject entry = data.getEntryRowData(GOODS, row);
        if (entry == null) {
            return;
        }
        BigDecimal reqQty = entry.getBigDecimal("alterqty");
        long unitId = entry.getLong("unitid_id");
        long materialId = entry.getLong("materialid_id");
        // Both conversions go from the order unit to the target unit for the row's material.
        BigDecimal baseQty = convert(reqQty, entry.getLong("baseunitid_id"), unitId, materialId);
        BigDecimal assistQty = convert(reqQty, entry.getLong("assistunitid_id"), unitId, materialId);
        data.updateValue("qty", row, reqQty);
        // If the base conversion gives zero, for example because the base unit is missing, the
        // base quantities fall back to the requested quantity. The assist quantities have no such
        // fallback and can stay zero.
        data.updateValue("alterbaseqty", row, baseQty.signum() == 0 ? reqQty : baseQty);
        data.updateValue("baseqty", row, baseQty.signum() == 0 ? reqQty : baseQty);
        data.updateValue("alterassistqty", row, assistQty);
        data.updateValue("assistqty", row, assistQty);
    }

    private BigDecimal convert(BigDecimal qty, long targetUnitId, long srcUnitId, long materialId) {
        // If any unit or the material is missing, the result is zero and the converter is not
        // called.
        if (targetUnitId == 0 || srcUnitId == 0 || materialId == 0) {
            return BigDecimal.ZERO;
        }
        return OrderHelper.unitConvert(qty, targetUnitId, srcUnitId, materialId);
    }

    @Override
    public void calStandardPriceAndAmount(int row) {
        DynamicObject entry = data.getEntryRowData(GOODS, row);
        if (entry == null) {
            return;
        }
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal taxPrice = entry.getBigDecimal("taxprice");
        BigDecimal taxRate = entry.getBigDecimal("taxrate");
        // Gift rows keep the standard price they already have. Only other rows copy the
        // tax-inclusive price into it.
        if (!entry.getBoolean("ispresent")) {
            // 赠品的标准价为取价结果，其他行为含税单价
            data.updateValue("standardprice", row, taxPrice);
        }
        // Worked row: qty 2, tax price 113, rate 13, unit discount 1, no promotion or rebate.
        // Price = 113 / 1.13 = 100.0000, discount = 2.00, tax amount = 226 − 2 = 224.00, tax = 224
        // × 13 / 113 = 25.77, amount = 198.23.
        BigDecimal price = taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(HUNDRED)), 4, RoundingMode.HALF_UP);
        BigDecimal discountAmount = entry.getBigDecimal("pricediscount").multiply(qty).add(entry.getBigDecimal("promotiondiscount"))
                .add(entry.getBigDecimal("recdiscount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal taxAmount = qty.multiply(taxPrice).subtract(discountAmount).setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax = taxAmount.multiply(taxRate).divide(HUNDRED.add(taxRate), 2, RoundingMode.HALF_UP);
        BigDecimal amount = taxAmount.subtract(tax);
        // With zero quantity the per-unit figures cannot be divided out. Unit discount is then
        // zero, and the actual prices fall back to the list prices.
        boolean noQty = qty.signum() == 0;
        data.updateValue("price", row, price);
        data.updateValue("discountamount", row, discountAmount);
        data.updateValue("unitdiscount", row, noQty ? BigDecimal.ZERO : discountAmount.divide(qty, 4, RoundingMode.HALF_UP));
        data.updateValue("taxamount", row, taxAmount);
        data.updateValue("tax", row, tax);
        data.updateValue("amount", row, amount);
        // In the worked row, actual tax price = 224 / 2 = 112.0000 and actual price = 198.23 / 2 =
        // 99.1150.
        data.updateValue("actualtaxprice", row, noQty ? taxPrice : taxAmount.divide(qty, 4, RoundingMode.HALF_UP));
        data.updateValue("actualprice", row, noQty ? price : amount.divide(qty, 4, RoundingMode.HALF_UP));
    }

    @Override
    public void calTotalFields() {
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalPromotion = BigDecimal.ZERO;
        // Totals cover every goods row, gifts included, and are written to header view fields.
        for (DynamicObject entry : data.getEntryRowData(GOODS)) {
            totalQty = totalQty.add(entry.getBigDecimal("qty"));
            totalAmount = totalAmount.add(entry.getBigDecimal("taxamount"));
            totalPromotion = totalPromotion.add(entry.getBigDecimal("promotiondiscount"));
        }
        data.updateValue("totalqtyview", totalQty);
        data.updateValue("totalamountview", totalAmount);
        data.updateValue("totalpromotionview", totalPromotion);
    }

    /**
     * 费用类行类型（抵扣类型1）的商品由其资金账户抵扣，预付款（收款抵扣类型2）抵扣剩余金额，均不超过可用余额；
     * 其他抵扣行为录入的抵扣金额
     */
    @Override
    public void calRecentryEntity() {
        BigDecimal total = BigDecimal.ZERO;
        Map<Long, BigDecimal> accountAmount = new HashMap<>();
        // For rows whose line type has offset type 1, tax amounts are summed per money account.
        // Several such rows on one account add up.
        for (DynamicObject entry : data.getEntryRowData(GOODS)) {
            total = total.add(entry.getBigDecimal("taxamount"));
            DynamicObject lineType = entry.getDynamicObject("orderlinetypeid");
            if (lineType != null && "1".equals(lineType.getString("offsettype"))) {
                accountAmount.merge(lineType.getLong("moneyaccountid_id"), entry.getBigDecimal("taxamount"), BigDecimal::add);
            }
        }
        DynamicObjectCollection recEntries = data.getEntryRowData(REC);
        BigDecimal used = BigDecimal.ZERO;
        // Pass 0 handles every row that is not a prepayment, and pass 1 handles the prepayment
        // rows. Prepayment therefore covers only what the other rows left over.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < recEntries.size(); i++) {
                DynamicObject rec = recEntries.get(i);
                DynamicObject offset = rec.getDynamicObject("receiptoffsetid");
                boolean prepay = offset != null && "2".equals(offset.getString("type"));
                if (prepay != (pass == 1)) {
                    continue;
                }
                BigDecimal amount = rec.getBigDecimal("usedamount");
                BigDecimal balance = rec.getBigDecimal("availablebalance");
                BigDecimal accountTotal = accountAmount.get(rec.getLong("accounttypeid_id"));
                if (prepay) {
                    // Example: goods total 500 and other rows already used 150. A prepayment row
                    // with balance 1000 takes min(500 − 150, 1000) = 350. If the other rows used
                    // more than the total, the remainder floors at zero.
                    amount = total.subtract(used).max(BigDecimal.ZERO).min(balance);
                } else if (accountTotal != null) {
                    // An expense row whose account has matching goods rows takes that sum capped
                    // by its balance, so 200 against a balance of 150 gives 150. Rows with no
                    // matching account keep the amount that was typed in.
                    amount = accountTotal.min(balance);
                }
                data.updateValue("usedamount", i, amount);
                used = used.add(amount);
            }
        }
        // Writes the used total and the unpaid remainder. The remainder can go below zero when
        // manually entered amounts exceed the goods total.
        data.updateValue("sumrecamount", used);
        data.updateValue("sumunrecamount", total.subtract(used));
    }

    @Override
    public void calByChange(DataChangeEvent event) {
        String key = event.getId();
        switch (key) {
            case "alterqty":
            case "qty":
            case "unitid":
            case "price":
            case "taxprice":
            case "pricediscount":
            case "promotiondiscount":
            case "recdiscount":
                // A negative row means the change was not on an entry row, so no line is
                // recalculated.
                if (event.getRow() >= 0) {
                    calByEntryChange(key, event.getRow());
                }
                break;
            case "usedamount":
                // Editing a used amount reruns the allocation. This overwrites account-linked and
                // prepayment rows and keeps only manually entered ones.
                calRecentryEntity();
                break;
            default:
                break;
        }
    }
}
