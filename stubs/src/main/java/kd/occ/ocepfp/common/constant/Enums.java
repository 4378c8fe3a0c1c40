// Stand-in for the channel portal's constants: the compare operators of QueryFilter.addFilter.
package kd.occ.ocepfp.common.constant;

public class Enums {
    public enum SqlCompareOperator {
        equal("="), in("in"), like("like");

        private final String value;

        SqlCompareOperator(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
