// Stand-in for the suite's cart line handed to the cart helper and the unit-quantity dialog.
package kd.occ.ocbase.common.entity.b2b;

import java.io.Serializable;
import java.math.BigDecimal;

public class CartInfo implements Serializable {
    private long saleOrgId;
    private long saleChannelId;
    private long orderChannelId;
    private long itemId;
    private long unitId;
    private long currencyId;
    private long auxptyId;
    private BigDecimal qty;
    private BigDecimal price;
    private String op;

    public long getSaleOrgId() { return saleOrgId; }
    public void setSaleOrgId(long saleOrgId) { this.saleOrgId = saleOrgId; }
    public long getSaleChannelId() { return saleChannelId; }
    public void setSaleChannelId(long saleChannelId) { this.saleChannelId = saleChannelId; }
    public long getOrderChannelId() { return orderChannelId; }
    public void setOrderChannelId(long orderChannelId) { this.orderChannelId = orderChannelId; }
    public long getItemId() { return itemId; }
    public void setItemId(long itemId) { this.itemId = itemId; }
    public long getUnitId() { return unitId; }
    public void setUnitId(long unitId) { this.unitId = unitId; }
    public long getCurrencyId() { return currencyId; }
    public void setCurrencyId(long currencyId) { this.currencyId = currencyId; }
    public long getAuxptyId() { return auxptyId; }
    public void setAuxptyId(long auxptyId) { this.auxptyId = auxptyId; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price; }
    public String getOp() { return op; }
    public void setOp(String op) { this.op = op; }

    @Override
    public String toString() {
        return "CartInfo{item=" + itemId + ", unit=" + unitId + ", qty=" + (qty == null ? null : qty.stripTrailingZeros().toPlainString())
                + ", price=" + (price == null ? null : price.stripTrailingZeros().toPlainString()) + ", saleorg=" + saleOrgId + ", salechannel="
                + saleChannelId + ", orderchannel=" + orderChannelId + "}";
    }
}
