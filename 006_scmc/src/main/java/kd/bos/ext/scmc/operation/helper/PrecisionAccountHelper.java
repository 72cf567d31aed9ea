/*
 * Rounds a quantity to the decimal scale stored on a unit record, using the unit's rounding
 * setting.
 */
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按计量单位的精度和舍入方式处理数量：precisionaccount 1 四舍五入，2 舍位，3 进位
 */
public class PrecisionAccountHelper {

    /**
     * A null unit or qty returns qty unchanged. Code "2" rounds toward zero, "3" rounds away from
     * zero, and anything else, including "1" or a missing value, rounds half-up. For example, with
     * precision 2 the value 1.235 gives 1.23, 1.24 and 1.24 respectively.
     */
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal qty) {
        if (unit == null || qty == null) {
            return qty;
        }
        RoundingMode mode;
        switch (String.valueOf(unit.getString("precisionaccount"))) {
            case "2":
                mode = RoundingMode.DOWN;
                break;
            case "3":
                mode = RoundingMode.UP;
                break;
            default:
                mode = RoundingMode.HALF_UP;
        }
        return qty.setScale(unit.getInt("precision"), mode);
    }
}
