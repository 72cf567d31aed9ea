/*
 * Derives a line's figures backwards from a known tax-inclusive total. The total and discount are
 * taken as given, tax and amount are split off, and the tax-inclusive unit price is rebuilt from
 * the gross before discount. The inherited AbstractPriceCalculator supplies the state (qty,
 * discountMode, result fields) and the helpers round, perUnit and rate, and calculate is what
 * assigns the result fields here.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 价税合计计算器：价税合计已知，拆出税额、金额，含税单价 = (价税合计 + 折扣额) / 数量。
 * 不含税单据的折扣额为不含税，计入单价前先加税。
 */
public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

    /**
     * Caller-supplied tax-inclusive total; the constructor turns null into zero, so calculate
     * never sees null.
     */
    private final BigDecimal givenPriceTaxTotal;

    /**
     * Whether the given discount amount already includes tax; the eight-argument constructor sets
     * it to true.
     */
    private final boolean includeTax;

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
                                   BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        this(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, adjustAmt, true, discountAmt);
    }

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
                                   BigDecimal discountRate, int precision, BigDecimal adjustAmt, boolean includeTax,
                                   BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.givenPriceTaxTotal = priceTaxTotal == null ? BigDecimal.ZERO : priceTaxTotal;
        this.includeTax = includeTax;
    }

    @Override
    public void calculate() {
        pricetaxtotal = round(givenPriceTaxTotal);
        // Only the TOTAL, PERUNIT and PERCENT modes keep the given discount amount; any other
        // mode, null included, leaves the discount at zero.
        discountamount = "TOTAL".equals(discountMode) || "PERUNIT".equals(discountMode) || "PERCENT".equals(discountMode)
                ? round(givenDiscountAmt) : BigDecimal.ZERO;
        splitTaxFromTotal();
        BigDecimal onePlusRate = BigDecimal.ONE.add(rate());
        // A discount without tax is grossed up to match the tax-inclusive total: with rate()
        // giving 0.13, a discount of 10 becomes 11.30.
        BigDecimal taxDiscount = includeTax ? discountamount : discountamount.multiply(onePlusRate);
        taxunitprice = perUnit(pricetaxtotal.add(taxDiscount), BigDecimal.ZERO);
        // E.g. a tax-inclusive price of 113 at rate 0.13 gives 113 / 1.13 = 100, at PRICE_SCALE
        // with half-up rounding.
        unitprice = taxunitprice.divide(onePlusRate, PRICE_SCALE, RoundingMode.HALF_UP);
    }
}
