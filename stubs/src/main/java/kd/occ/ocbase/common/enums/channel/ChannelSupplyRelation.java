// Stand-in for the suite's supply relation: who supplies the order channel, a sale org (A) or a sale channel (B).
package kd.occ.ocbase.common.enums.channel;

public enum ChannelSupplyRelation {
    SUPPLY_ORG("A"), SUPPLY_CHANNEL("B");

    private final String value;

    ChannelSupplyRelation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
