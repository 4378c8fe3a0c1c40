// Stand-in for the suite's pay types of an order: on account (A), cash only (B).
package kd.occ.ocbase.common.enums;

public enum PayTypeEnum {
    CHARGE_SALES("A"),
    ONLY_CASH("B");

    private final String value;

    PayTypeEnum(String value) {
        this.value = value;
    }

    public String getFlagStr() {
        return value;
    }
}
