// Stand-in for the channel portal's serial-number states (ococic_snmainfile.snstatus).
package kd.occ.ocepfp.common.enums;

public enum SnStatusEnum {
    INSTOCK("A"), ONWAY("B");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
