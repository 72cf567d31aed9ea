/*
 * Converts known original-currency tax, amount and adjustment into local currency through
 * PriceLocalCalculator.toLocal, so the same direct or indirect quotation rule applies. Results
 * stay zero until calculate() runs, and each call recomputes them from the fixed inputs.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;

/**
 * 由已有原币金额、税额折算本位币：含税单据以价税合计为准折算，本位币金额 = 本位币价税合计 - 本位币税额；
 * 不含税单据以金额为准折算，本位币价税合计 = 本位币金额 + 本位币税额。
 */
public class FXPriceLocalCalculator {

    private final boolean includeTax;
    private final BigDecimal tax;
    private final BigDecimal amount;
    /** 折扣额已在金额中扣除，不再参与折算 */
    private final BigDecimal discountAmt;
    private final BigDecimal exchangeRate;
    private final int basePrecision;
    private final BigDecimal adjustAmt;
    private final String quotation;

    private BigDecimal amountLocal = BigDecimal.ZERO;
    private BigDecimal taxLocal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    public FXPriceLocalCalculator(boolean includeTax, BigDecimal tax, BigDecimal amount, BigDecimal discountAmt,
                                  BigDecimal exchangeRate, int basePrecision, BigDecimal adjustAmt, String quotation) {
        this.includeTax = includeTax;
        this.tax = tax == null ? BigDecimal.ZERO : tax;
        this.amount = amount == null ? BigDecimal.ZERO : amount;
        this.discountAmt = discountAmt == null ? BigDecimal.ZERO : discountAmt;
        // A null rate becomes zero: direct quotation then yields zero local amounts, and indirect
        // quotation throws ArithmeticException from the division.
        this.exchangeRate = exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
        this.basePrecision = basePrecision;
        this.adjustAmt = adjustAmt == null ? BigDecimal.ZERO : adjustAmt;
        this.quotation = quotation;
    }

    public void calculate() {
        // Tax is converted on its own in both branches and the other figure is derived by
        // difference or sum, so the three always agree in local currency.
        taxLocal = local(tax);
        if (includeTax) {
            // Example at direct rate 7, precision 2, amount 100, tax 13, adjustment 0: total
            // 791.00, tax 91.00, amount 700.00. The adjustment goes into the converted total here.
            priceTaxTotalLocal = local(amount.add(tax).add(adjustAmt));
            amountLocal = priceTaxTotalLocal.subtract(taxLocal);
        } else {
            // Without tax included, the adjustment is added to the amount before conversion and
            // the total is derived from it.
            amountLocal = local(amount.add(adjustAmt));
            priceTaxTotalLocal = amountLocal.add(taxLocal);
        }
    }

    private BigDecimal local(BigDecimal value) {
        return PriceLocalCalculator.toLocal(value, exchangeRate, quotation, basePrecision);
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }
}
