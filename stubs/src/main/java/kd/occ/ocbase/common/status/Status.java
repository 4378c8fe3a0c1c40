// Stand-in for the suite's bill status code values.
package kd.occ.ocbase.common.status;

public enum Status {
    SAVED("A"), AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
