// Stand-in for the suite's price discount types: a discount rate in percent.
package kd.occ.ocbase.common.enums;

public enum DiscountTypeEnum {
    DISRATE("A");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
