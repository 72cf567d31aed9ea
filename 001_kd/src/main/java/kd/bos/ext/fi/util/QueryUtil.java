/*
 * Looks up unit conversion rates per material and unit pair and caches each result, including the
 * fallback 1, in a per-instance map so repeated requests skip the lookup.
 */
package kd.bos.ext.fi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 查询帮助类：计量单位换算率（按物料、单位缓存，同一转换中不重复查询）
 */
public class QueryUtil {

    private final Map<String, BigDecimal> convertRateCache = new HashMap<>(8);

    /**
     * 单位换算率：1 源单位 = 换算率 目标单位；单位相同为1，无换算关系时为1
     */
    public BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Same units or a null source unit return 1 without touching the cache; a null target with
        // a non-null source goes on to the lookup.
        if (srcUnitId == null || srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        // Key joins the three ids with "/"; a null material id becomes the text null.
        String key = materialId + "/" + srcUnitId + "/" + desUnitId;
        BigDecimal cached = convertRateCache.get(key);
        if (cached != null) {
            return cached;
        }
        BigDecimal rate = BigDecimal.ONE;
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        // The forward record gives numerator ÷ denominator, e.g. 12/1 gives 12; a missing record
        // or zero denominator falls through to the reverse lookup.
        if (muConv != null && muConv.getBigDecimal("denominator").signum() != 0) {
            rate = muConv.getBigDecimal("numerator").divide(muConv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        } else {
            // A reverse record is inverted as denominator ÷ numerator, so reverse 12/1 gives
            // 0.0833333333. If neither record works the rate stays 1 and is cached as such.
            DynamicObject reverse = BaseDataServiceHelper.getMUConv(materialId, desUnitId, srcUnitId);
            if (reverse != null && reverse.getBigDecimal("numerator").signum() != 0) {
                rate = reverse.getBigDecimal("denominator").divide(reverse.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP);
            }
        }
        convertRateCache.put(key, rate);
        return rate;
    }
}
