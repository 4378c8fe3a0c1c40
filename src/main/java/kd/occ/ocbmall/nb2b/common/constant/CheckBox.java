/*
 * Pairs Yes and No with the string codes "1" and "0", which getValue returns.
 */
package kd.occ.ocbmall.nb2b.common.constant;

/**
 * 复选框取值
 */
public enum CheckBox {
    Yes("1"), No("0");

    private final String value;

    CheckBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
