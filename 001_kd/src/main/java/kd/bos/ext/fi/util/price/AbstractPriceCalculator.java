/*
 * Shared inputs and arithmetic for price calculators: inputs are fixed at construction with nulls
 * turned into zero, and subclasses fill the protected result fields in calculate() using these
 * helpers. Tax and discount are rounded to the line precision, while intermediate divisions keep
 * 10 decimals. The getters only read the results, so they return zeros until calculate() has run;
 * actual unit prices are derived on each call from the totals.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 价格计算器公共部分：税率为百分数；折扣方式 PERCENT 按折扣率(%)计算折扣额，PERUNIT 按单位折扣额乘数量，
 * TOTAL 取传入的折扣额，其余（NULL、空）无折扣。调整金额计入价税合计（含税）或金额（不含税）。
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {

    /**
     * Scale for intermediate divisions and unit prices, kept apart from money precision.
     */
    protected static final int PRICE_SCALE = 10;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    protected final BigDecimal qty;
    protected final BigDecimal taxRate;
    /**
     * Compared as an exact, case-sensitive string.
     */
    protected final String discountMode;
    protected final BigDecimal discountRate;
    /**
     * Decimal places for money amounts, applied by round().
     */
    protected final int precision;
    protected final BigDecimal adjustAmt;
    protected final BigDecimal givenDiscountAmt;

    /**
     * Result fields, all zero until a subclass's calculate() assigns them.
     */
    protected BigDecimal unitprice = BigDecimal.ZERO;
    protected BigDecimal taxunitprice = BigDecimal.ZERO;
    protected BigDecimal amount = BigDecimal.ZERO;
    protected BigDecimal tax = BigDecimal.ZERO;
    protected BigDecimal pricetaxtotal = BigDecimal.ZERO;
    protected BigDecimal discountamount = BigDecimal.ZERO;

    protected AbstractPriceCalculator(BigDecimal qty, BigDecimal taxRate, String discountMode, BigDecimal discountRate,
                                      int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        this.qty = qty == null ? BigDecimal.ZERO : qty;
        this.taxRate = taxRate == null ? BigDecimal.ZERO : taxRate;
        this.discountMode = discountMode;
        this.discountRate = discountRate == null ? BigDecimal.ZERO : discountRate;
        this.precision = precision;
        this.adjustAmt = adjustAmt == null ? BigDecimal.ZERO : adjustAmt;
        this.givenDiscountAmt = discountAmt == null ? BigDecimal.ZERO : discountAmt;
    }

    /** 税率(小数)：13% 为 0.13 */
    protected BigDecimal rate() {
        return taxRate.divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP);
    }

    /** 按折扣方式由折扣前金额计算折扣额 */
    protected BigDecimal discountOf(BigDecimal grossAmt) {
        if ("PERCENT".equals(discountMode)) {
            // Example: gross 200 at discount rate 5 with precision 2 gives 10.00.
            return round(grossAmt.multiply(discountRate).divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
        }
        if ("PERUNIT".equals(discountMode)) {
            // In this mode discountRate holds the per-unit discount; e.g. qty 3 × 1.5 gives 4.50.
            return round(qty.multiply(discountRate));
        }
        if ("TOTAL".equals(discountMode)) {
            return round(givenDiscountAmt);
        }
        return BigDecimal.ZERO;
    }

    protected BigDecimal round(BigDecimal value) {
        return value.setScale(precision, RoundingMode.HALF_UP);
    }

    protected BigDecimal perUnit(BigDecimal total, BigDecimal whenNoQty) {
        // With zero quantity the fallback is returned instead of dividing; e.g. total 100 over qty
        // 3 gives 33.3333333333.
        return qty.signum() == 0 ? whenNoQty : total.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
    }

    /** 由价税合计拆出税额、金额 */
    protected void splitTaxFromTotal() {
        BigDecimal onePlusRate = BigDecimal.ONE.add(rate());
        // Example with rate 13, total 113.00, precision 2: tax = 113 × 0.13 ÷ 1.13 = 13.00 and
        // amount = 100.00. Amount takes the rounding remainder, so amount plus tax always equals
        // the total.
        tax = round(pricetaxtotal.multiply(rate()).divide(onePlusRate, PRICE_SCALE, RoundingMode.HALF_UP));
        amount = pricetaxtotal.subtract(tax);
    }

    /** 由金额加上税额得到价税合计 */
    protected void addTaxToAmount() {
        // Example: amount 100.00 at rate 13 gives tax 13.00 and total 113.00; the amount itself is
        // not rounded here.
        tax = round(amount.multiply(rate()));
        pricetaxtotal = amount.add(tax);
    }

    @Override
    public BigDecimal getUnitprice() {
        return unitprice;
    }

    @Override
    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    @Override
    public BigDecimal getActunitprice() {
        // Falls back to the list unit price when quantity is zero.
        return perUnit(amount, unitprice);
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return perUnit(pricetaxtotal, taxunitprice);
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    @Override
    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    @Override
    public BigDecimal getAdjustamt() {
        return adjustAmt;
    }
}
