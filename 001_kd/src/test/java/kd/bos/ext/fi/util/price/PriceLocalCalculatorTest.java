/*
 * Checks the price calculators on worked figures: a tax-inclusive price turned into local currency
 * through an indirect rate, a percentage discount with an adjustment, and a total discount. Each
 * calculator is built with its inputs and gives results only after calculate().
 */
package kd.bos.ext.fi.util.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The pricing rules the AR/AP conversions rest on: discounts, adjustments, indirect rates. */
class PriceLocalCalculatorTest {

    /**
     * The String constructor keeps the written scale, and assertEquals on BigDecimal compares
     * scale as well as value.
     */
    static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    @Test
    void anIndirectRateDividesAndTheLocalAmountIsTheLocalTotalLessTheLocalTax() {
        PriceLocalCalculator local = new PriceLocalCalculator(new TaxUnitPriceCalculator(dec("3"), dec("11.3"), dec("13"),
                "NULL", BigDecimal.ZERO, 2), dec("0.3"), 2, "1");

        local.calculate();

        // 3 × 11.3 = 33.90; divided by the indirect rate 0.3 it gives 113.00, which at 13% holds
        // 13.00 of tax and leaves 100.00.
        assertEquals(dec("33.90"), local.getPricetaxtotal());
        assertEquals(dec("113.00"), local.getPricetaxtotallocal());
        assertEquals(dec("13.00"), local.getTaxlocal());
        assertEquals(dec("100.00"), local.getAmountlocal());
    }

    @Test
    void discountsComeOffTheAmountAndAdjustmentsOnTopOfIt() {
        IPriceCalculate percent = new UnitPriceCalculator(dec("10"), dec("10"), dec("13"), "PERCENT", dec("10"), 2,
                dec("1"), BigDecimal.ZERO);
        percent.calculate();
        assertEquals(dec("10.00"), percent.getDiscountamount());
        assertEquals(dec("91.00"), percent.getAmount());
        assertEquals(dec("11.83"), percent.getTax());
        // compareTo ignores scale, so 9.1 matches whatever number of decimals the calculator
        // keeps.
        assertEquals(0, dec("9.1").compareTo(percent.getActunitprice()));

        IPriceCalculate total = new PriceTaxTotalCalculator(dec("4"), dec("113"), dec("13"), "TOTAL", dec("1"), 2,
                BigDecimal.ZERO, false, dec("4"));
        total.calculate();
        assertEquals(dec("100.00"), total.getAmount());
        // 26 × 1.13 = 29.38; at 26 each, the 4 units come to 104 before the discount brings the
        // amount to 100.00.
        assertEquals(0, dec("29.38").compareTo(total.getTaxunitprice()));
        assertEquals(0, dec("26").compareTo(total.getUnitprice()));
    }
}
