// Stand-in for the channel portal's serial-number status values (ococic_snmainfile.snstatus).
package kd.occ.ocepfp.common.enums;

public enum SnStatusEnum {
    INSTOCK("1"), ONWAY("2");

    private final String value;

    SnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
