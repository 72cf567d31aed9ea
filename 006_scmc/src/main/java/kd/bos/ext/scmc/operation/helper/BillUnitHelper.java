/*
 * Converts between a material's units using each unit's numerator/denominator ratio to the base
 * unit. Results are memoized as plain strings in a map the caller supplies.
 */
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料计量单位换算：物料多计量单位（bd_multimeasureunit）记录各单位到基本单位的换算分子、分母
 */
public class BillUnitHelper {

    /**
     * 源单位到目标单位的换算率，结果按 物料#源单位#目标单位 缓存
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long destUnitId, Map<String, String> unitCacheMap) {
        // The same unit returns 1 without touching the cache or the database.
        if (srcUnitId.equals(destUnitId)) {
            return BigDecimal.ONE;
        }
        String key = materialId + "#" + srcUnitId + "#" + destUnitId;
        String cached = unitCacheMap.get(key);
        if (cached != null) {
            return new BigDecimal(cached);
        }
        // The rate is the source-to-base ratio divided by the target-to-base ratio, at 16
        // significant digits. Example: a box at 12/1 converted to a pack at 6/1 gives 2.
        BigDecimal rate = toBaseRate(materialId, srcUnitId).divide(toBaseRate(materialId, destUnitId), MathContext.DECIMAL64);
        unitCacheMap.put(key, rate.toPlainString());
        return rate;
    }

    private static BigDecimal toBaseRate(Long materialId, Long unitId) {
        QFilter filter = new QFilter("materialid", "=", materialId).and("measureunitid", "=", unitId);
        DynamicObject conv = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator", filter.toArray());
        // A missing row or a zero denominator treats the unit as equal to the base unit, which
        // avoids division by zero.
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ONE;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL64);
    }
}
