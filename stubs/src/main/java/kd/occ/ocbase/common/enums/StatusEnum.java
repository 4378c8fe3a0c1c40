// Stand-in for the suite's data status code values.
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
