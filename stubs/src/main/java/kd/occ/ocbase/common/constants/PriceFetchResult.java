// Stand-in for the suite's price answer: the list price, the policy price (0 when none) and the discount rate in percent.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class PriceFetchResult {
    private final BigDecimal itemPrice;
    private final BigDecimal policyPrice;
    private final BigDecimal discount;

    public PriceFetchResult(BigDecimal itemPrice, BigDecimal policyPrice, BigDecimal discount) {
        this.itemPrice = itemPrice;
        this.policyPrice = policyPrice;
        this.discount = discount;
    }

    public BigDecimal getItemPrice() {
        return itemPrice;
    }

    public BigDecimal getPolicyPrice() {
        return policyPrice;
    }

    public BigDecimal getDiscount() {
        return discount;
    }
}
