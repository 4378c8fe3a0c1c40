// Stand-in for the suite's yes/no code values.
package kd.occ.ocbase.common.enums;

public enum Checked {
    YES("1");

    private final String value;

    Checked(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
