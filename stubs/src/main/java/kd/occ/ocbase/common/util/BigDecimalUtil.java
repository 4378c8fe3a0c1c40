// Stand-in for the suite's decimal helper.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {
    public static BigDecimal min(BigDecimal first, BigDecimal... others) {
        BigDecimal min = first;
        for (BigDecimal o : others) if (o.compareTo(min) < 0) min = o;
        return min;
    }
}
