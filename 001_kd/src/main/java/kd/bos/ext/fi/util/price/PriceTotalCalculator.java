/*
 * Works forward from a known tax-exclusive amount. The amount and discount are taken as given, and
 * the unit price comes from their sum per unit. The tax-inclusive price is scaled up by the rate,
 * and addTaxToAmount then completes the tax side.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额(不含税)计算器：金额已知，税额 = 金额 × 税率，单价 = (金额 + 折扣额) / 数量
 */
public class PriceTotalCalculator extends AbstractPriceCalculator {

    private final BigDecimal givenAmount;

    public PriceTotalCalculator(BigDecimal qty, BigDecimal amount, BigDecimal taxRate, String discountMode,
                                BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.givenAmount = amount == null ? BigDecimal.ZERO : amount;
    }

    @Override
    public void calculate() {
        amount = round(givenAmount);
        // Only the TOTAL, PERUNIT or PERCENT modes keep the given discount; any other mode gives
        // zero.
        discountamount = "TOTAL".equals(discountMode) || "PERUNIT".equals(discountMode) || "PERCENT".equals(discountMode)
                ? round(givenDiscountAmt) : BigDecimal.ZERO;
        unitprice = perUnit(amount.add(discountamount), BigDecimal.ZERO);
        // E.g. unit price 100 at rate 0.13 gives 113, set to PRICE_SCALE half up.
        taxunitprice = unitprice.multiply(BigDecimal.ONE.add(rate())).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        addTaxToAmount();
    }
}
