// Stand-in for the suite's order-quantity check result: whether the quantity was adjusted, the suggestion and why.
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

public class OrderQuantityResult {
    private final boolean quantity;
    private final BigDecimal suggestQty;
    private final String errorMsg;

    public OrderQuantityResult(boolean quantity, BigDecimal suggestQty, String errorMsg) {
        this.quantity = quantity;
        this.suggestQty = suggestQty;
        this.errorMsg = errorMsg;
    }

    public boolean isQuantity() {
        return quantity;
    }

    public BigDecimal getSuggestQty() {
        return suggestQty;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
