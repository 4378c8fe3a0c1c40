// Stand-in for the suite's price request.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

public class PriceFetchParam {
    public long saleOrgId;
    public long priceChannelId;
    public long itemId;
    public long auxptyId;
    public long unitId;
    public long currencyId;
    public BigDecimal qty = BigDecimal.ONE;
    public long ownerId;
    ChannelSupplyRelation channelSupplyRelation = ChannelSupplyRelation.SUPPLY_ORG;

    public PriceFetchParam(long saleOrgId, long priceChannelId, long itemId, long auxptyId, long unitId, long currencyId) {
        this.saleOrgId = saleOrgId;
        this.priceChannelId = priceChannelId;
        this.itemId = itemId;
        this.auxptyId = auxptyId;
        this.unitId = unitId;
        this.currencyId = currencyId;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setChannelSupplyRelation(ChannelSupplyRelation channelSupplyRelation) {
        this.channelSupplyRelation = channelSupplyRelation;
    }

    public void setFetchLaddyPrice(boolean fetchLaddyPrice) {
    }

    public String getParamUniKey() {
        return String.join("_", String.valueOf(saleOrgId), String.valueOf(priceChannelId), String.valueOf(itemId), String.valueOf(auxptyId),
                String.valueOf(unitId), String.valueOf(currencyId), qty == null ? "" : qty.stripTrailingZeros().toPlainString(), String.valueOf(ownerId),
                channelSupplyRelation.getValue());
    }
}
