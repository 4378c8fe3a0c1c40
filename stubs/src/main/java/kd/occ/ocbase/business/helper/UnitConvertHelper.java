// Stand-in for the suite's unit conversion: from the store's conversion rows (bd_multimeasureunit: material, unit,
// numerator, denominator: one unit is numerator/denominator base units); the material's base unit is 1.
// The result is rounded to the destination unit's precision (bd_measureunits.precision, 2 when not set).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnitConvertHelper {
    public static BigDecimal calculateDestQty(BigDecimal srcQty, long materialId, long srcUnitId, long destUnitId) {
        if (srcQty == null) return BigDecimal.ZERO;
        DynamicObject destUnit = BusinessDataServiceHelper.loadSingle(destUnitId, "bd_measureunits");
        int precision = destUnit != null && destUnit.get("precision") != null ? destUnit.getInt("precision") : 2;
        if (srcUnitId == destUnitId) return srcQty.setScale(precision, RoundingMode.HALF_UP);
        BigDecimal src = factor(materialId, srcUnitId);
        BigDecimal dest = factor(materialId, destUnitId);
        if (src == null || dest == null) return BigDecimal.ZERO;
        return srcQty.multiply(src).divide(dest, precision, RoundingMode.HALF_UP);
    }

    private static BigDecimal factor(long materialId, long unitId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                new QFilter("material", "=", materialId).and("unit", "=", unitId).toArray());
        if (row != null) return row.getBigDecimal("numerator").divide(row.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit", new QFilter("id", "=", materialId).toArray());
        return material != null && material.getLong("baseunit") == unitId ? BigDecimal.ONE : null;
    }
}
