// Stand-in for the portal's layout scheme kinds; a scheme's value is what portal_scheme.schemetype holds.
package kd.bos.portal.constant;

public enum SchemeType {
    SysDefScheme("0"), UserScheme("1"), GroupScheme("2");

    private final String value;

    SchemeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static SchemeType getSchemeType(String value) {
        for (SchemeType t : values()) if (t.value.equals(value)) return t;
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
