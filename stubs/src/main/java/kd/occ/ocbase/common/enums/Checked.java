// Stand-in for the suite's checked flag: the stored text of a yes/no field.
package kd.occ.ocbase.common.enums;

public enum Checked {
    YES("1"), NO("0");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
