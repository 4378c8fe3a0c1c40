// Stand-in for the suite's data status values: C audited.
package kd.occ.ocbase.common.enums;

public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
