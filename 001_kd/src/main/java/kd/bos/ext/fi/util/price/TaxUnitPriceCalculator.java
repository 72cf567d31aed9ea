/*
 * Works forward from a given tax-inclusive unit price. The tax-exclusive price is divided out, and
 * the gross is quantity times price. The discount is derived from that gross by discountOf, and
 * the adjustment is added before splitTaxFromTotal divides the total into tax and amount.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 含税单价计算器：价税合计 = 数量 × 含税单价 - 折扣额 + 调整金额，再拆出税额、金额
 */
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    private final BigDecimal givenTaxUnitPrice;

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
                                  BigDecimal discountRate, int precision) {
        // Without adjustment or discount amounts, both default to zero.
        this(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
                                  BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.givenTaxUnitPrice = taxUnitPrice == null ? BigDecimal.ZERO : taxUnitPrice;
    }

    @Override
    public void calculate() {
        // The given price is used as is, without rounding; only gross and adjustment pass through
        // round.
        taxunitprice = givenTaxUnitPrice;
        unitprice = taxunitprice.divide(BigDecimal.ONE.add(rate()), PRICE_SCALE, RoundingMode.HALF_UP);
        // Gross must exist before the discount, because discountOf works from it; e.g. qty 3 at
        // 11.30 gives 33.90.
        BigDecimal gross = round(qty.multiply(taxunitprice));
        discountamount = discountOf(gross);
        // Total = gross − discount + rounded adjustment, so a negative adjustment lowers it.
        pricetaxtotal = gross.subtract(discountamount).add(round(adjustAmt));
        splitTaxFromTotal();
    }
}
