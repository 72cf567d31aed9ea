/*
 * Wraps a line price calculator: calculate() runs the wrapped calculator first, then converts its
 * price-tax total, tax and discount to local currency and derives the local amount as a
 * difference. Original-currency getters delegate to the wrapped calculator, while local getters
 * return zero until calculate() runs. The static toLocal is also used by FXPriceLocalCalculator.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 本位币计算器：先由价格计算器算出原币，再按汇率折算本位币。
 * 换算方式 "1"(间接汇率) 原币除以汇率，否则原币乘以汇率；本位币金额 = 本位币价税合计 - 本位币税额。
 */
public class PriceLocalCalculator {

    private final IPriceCalculate calculator;
    private final BigDecimal exchangeRate;
    private final int basePrecision;
    private final String quotation;

    private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
    private BigDecimal taxlocal = BigDecimal.ZERO;
    private BigDecimal amountlocal = BigDecimal.ZERO;
    private BigDecimal discountamountlocal = BigDecimal.ZERO;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int basePrecision) {
        // Quotation "0" selects direct conversion, multiplying by the rate.
        this(calculator, exchangeRate, basePrecision, "0");
    }

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int basePrecision, String quotation) {
        this.calculator = calculator;
        // A null rate becomes zero, so indirect quotation then throws ArithmeticException in
        // toLocal, while direct quotation gives zero.
        this.exchangeRate = exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
        this.basePrecision = basePrecision;
        this.quotation = quotation;
    }

    public void calculate() {
        // Must run first so that the results read below are the freshly calculated ones.
        calculator.calculate();
        pricetaxtotallocal = toLocal(calculator.getPricetaxtotal(), exchangeRate, quotation, basePrecision);
        taxlocal = toLocal(calculator.getTax(), exchangeRate, quotation, basePrecision);
        // Derived by subtraction, so local amount plus local tax always equals local total despite
        // separate rounding; e.g. at rate 6.5, total 113.00 becomes 734.50 and tax 13.00 becomes
        // 84.50, giving amount 650.00.
        amountlocal = pricetaxtotallocal.subtract(taxlocal);
        discountamountlocal = toLocal(calculator.getDiscountamount(), exchangeRate, quotation, basePrecision);
    }

    /** 原币折算本位币 */
    static BigDecimal toLocal(BigDecimal value, BigDecimal exchangeRate, String quotation, int basePrecision) {
        // Example: 100 at indirect rate 0.14 and precision 2 gives 714.29; at direct rate 7 it
        // gives 700.00. A null value throws NullPointerException.
        if ("1".equals(quotation)) {
            return value.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
        }
        // Direct conversion rounds once, after the full-precision product.
        return value.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
    }

    /**
     * These pass-throughs expose the wrapped calculator's original-currency results unchanged.
     */
    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getDiscountamountlocal() {
        return discountamountlocal;
    }
}
