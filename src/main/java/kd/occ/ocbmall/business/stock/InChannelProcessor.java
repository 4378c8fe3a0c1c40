/*
 * Converts a quantity between a material's units for channel inbound bills, returning zero when no
 * target unit is given.
 */
package kd.occ.ocbmall.business.stock;

import java.math.BigDecimal;

import kd.occ.ocbase.business.helper.UnitConvertHelper;

/**
 * 渠道入库单的数量计算
 */
public class InChannelProcessor {

    /**
     * 按物料的单位换算把数量从源单位换算到目标单位，没有目标单位时为 0
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, Long materialId, Long srcUnitId, Long destUnitId) {
        if (destUnitId == null || destUnitId == 0L) {
            return BigDecimal.ZERO;
        }
        // The conversion itself is delegated to the shared unit conversion helper.
        return UnitConvertHelper.calculateDestQty(qty, materialId, srcUnitId, destUnitId);
    }
}
