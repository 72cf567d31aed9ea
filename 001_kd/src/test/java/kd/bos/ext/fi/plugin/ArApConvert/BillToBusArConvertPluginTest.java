/*
 * Tests BillToBusArConvertPlugin on sales out-bills converted into ar_busbill targets. Pricing
 * comes from tax-inclusive totals with a per-unit discount or from a unit price without tax. Gift
 * rows keep a quantity but no amount, and USD amounts are turned local at rate 7. A second test
 * checks that a bill with no org does not stop the other bills of the batch from being priced.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BillToBusArConvertPluginTest {

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itPricesTheReceivablesLeavingGiftLinesOutOfTheAmounts() {
        // from a sales out-bill priced by tax-inclusive totals, a discount of 5 a unit, and a priced gift line
        DynamicObject totalBill = ConvertHost.target("ar_busbill", ConvertHost.cny, "isincludetax", true, "ispricetotal", true);
        // Trace: discount mode TOTAL at 5 a unit over 2 units gives 10; tax unit price (226 + 10)
        // / 2 = 118; tax 226 − 226 / 1.13 = 26.
        DynamicObject sold = ConvertHost.row(totalBill, "entry", "e_quantity", dec("2"), "e_recamount", dec("226"),
                "e_taxrate", dec("13"), "e_discountmode", "TOTAL", "e_discountrate", dec("5"));
        // A gift row: its quantity 1 becomes the unrelated invoice quantity, but it gets no
        // amount, so the header stays at 226, not 276.
        DynamicObject gift = ConvertHost.row(totalBill, "entry", "e_ispresent", true, "e_quantity", dec("1"),
                "e_taxunitprice", dec("50"), "e_taxrate", dec("13"));
        // from a USD sales out-bill priced by unit price without tax
        DynamicObject usdBill = ConvertHost.target("ar_busbill", ConvertHost.usd, "isincludetax", false);
        // Trace: 4 × 25 = 100 USD at 0% tax, × 7 = 700 for each local amount asserted.
        ConvertHost.row(usdBill, "entry", "e_quantity", dec("4"), "e_unitprice", dec("25"), "e_taxrate", dec("0"));

        ConvertHost.convert(new BillToBusArConvertPlugin(), "im_saloutbill", "ar_busbill", totalBill, usdBill);

        assertEquals(dec("10.00"), sold.getBigDecimal("e_discountamount"));
        assertEquals(0, dec("118").compareTo(sold.getBigDecimal("e_taxunitprice")));
        assertEquals(dec("226.00"), totalBill.getBigDecimal("recamount"));
        assertEquals(dec("26.00"), totalBill.getBigDecimal("tax"));
        assertEquals(dec("200.00"), totalBill.getBigDecimal("unwoffnotaxamt"));
        assertEquals(dec("1"), gift.getBigDecimal("e_unrelateinvqty"));
        assertNull(gift.get("e_recamount"));
        // The receiving org is left unset by this conversion.
        assertNull(totalBill.get("recorg"));

        assertEquals(dec("100.00"), usdBill.getBigDecimal("recamount"));
        assertEquals(dec("700.00"), usdBill.getBigDecimal("reclocalamt"));
        assertEquals(dec("700.00"), usdBill.getBigDecimal("localamt"));
        assertEquals(dec("700.00"), usdBill.getBigDecimal("unrelateinvlocamt"));
        assertEquals(ConvertHost.BIZDATE, usdBill.getDate("bookdate"));
    }

    @Test
    void aBillWithNoOrgLeavesTheOthersOfTheBatchPriced() {
        // Passing "org" as null leaves this target without an org.
        DynamicObject noOrg = ConvertHost.target("ar_busbill", ConvertHost.cny, "org", null);
        DynamicObject bill = ConvertHost.target("ar_busbill", ConvertHost.cny, "isincludetax", false);
        ConvertHost.row(bill, "entry", "e_quantity", dec("4"), "e_unitprice", dec("25"), "e_taxrate", dec("0"));

        ConvertHost.convert(new BillToBusArConvertPlugin(), "im_saloutbill", "ar_busbill", noOrg, bill);

        assertEquals(dec("100.00"), bill.getBigDecimal("recamount"));
    }
}
