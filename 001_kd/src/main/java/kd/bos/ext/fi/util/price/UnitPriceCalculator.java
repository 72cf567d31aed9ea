/*
 * Works forward from a given tax-exclusive unit price, mirroring the tax-inclusive calculator. The
 * tax-inclusive price is the unit price times one plus the rate. The amount is gross minus the
 * derived discount plus the adjustment, and addTaxToAmount adds the tax side last.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;

/**
 * 单价(不含税)计算器：金额 = 数量 × 单价 - 折扣额 + 调整金额，税额 = 金额 × 税率
 */
public class UnitPriceCalculator extends AbstractPriceCalculator {

    private final BigDecimal givenUnitPrice;

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
                               BigDecimal discountRate, int precision) {
        // Adjustment and discount amounts default to zero.
        this(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
                               BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.givenUnitPrice = unitPrice == null ? BigDecimal.ZERO : unitPrice;
    }

    @Override
    public void calculate() {
        unitprice = givenUnitPrice;
        // E.g. 100 at rate 0.13 becomes 113 at PRICE_SCALE, half up.
        taxunitprice = unitprice.multiply(BigDecimal.ONE.add(rate())).setScale(PRICE_SCALE, java.math.RoundingMode.HALF_UP);
        BigDecimal gross = round(qty.multiply(unitprice));
        // The discount is derived by discountOf from the rounded gross, so gross must be computed
        // first.
        discountamount = discountOf(gross);
        // E.g. qty 2 at 50 gives gross 100; a discount of 5 and an adjustment of 1 leave an amount
        // of 96.
        amount = gross.subtract(discountamount).add(round(adjustAmt));
        addTaxToAmount();
    }
}
