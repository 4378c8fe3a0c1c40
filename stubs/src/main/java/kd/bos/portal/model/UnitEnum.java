// Stand-in for the portal's display units of sums.
package kd.bos.portal.model;

public class UnitEnum {
    public static String getName(Integer unit) {
        return switch (unit) {
            case 1000 -> "千";
            case 10000 -> "万";
            case 1000000 -> "百万";
            case 100000000 -> "亿";
            default -> "";
        };
    }
}
