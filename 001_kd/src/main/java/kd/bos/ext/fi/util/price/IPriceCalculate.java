/*
 * Contract for a line price calculator: calculate() fills the results and the getters read them
 * afterwards; PriceLocalCalculator calls calculate() before reading any of them.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;

/**
 * 价格计算器：由数量、单价或金额、税率、折扣计算分录的单价、金额、税额、价税合计
 */
public interface IPriceCalculate {

    void calculate();

    BigDecimal getUnitprice();

    BigDecimal getTaxunitprice();

    BigDecimal getActunitprice();

    BigDecimal getActtaxunitprice();

    BigDecimal getAmount();

    BigDecimal getTax();

    BigDecimal getPricetaxtotal();

    BigDecimal getDiscountamount();

    BigDecimal getAdjustamt();
}
