/*
 * Checks that the receivable-to-invoice plug-in prices each target invoice from its rows, then
 * fills the exchange rate and the amounts in the books currency. ConvertHost.reset gives the org
 * CNY books and a USD rate of 7. The two invoices are built as the rule would leave them and
 * passed through the plug-in's events by ConvertHost.convert, then read back.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BillToInvoiceArConvertPluginTest {

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itPricesTheInvoicesInTheirCurrencyAndInTheBooksCurrency() {
        // from a receivable priced by tax-inclusive totals; the rule does not map the rate of 1 it carries
        DynamicObject cnyInvoice = ConvertHost.target("ar_invoice", ConvertHost.cny, "isincludetax", true,
                "exchangerate", dec("1"));
        // Tax-inclusive at 13%, the 113 splits into 100 net and 13 tax.
        ConvertHost.row(cnyInvoice, "entry", "e_quantity", dec("1"), "e_recamount", dec("113"), "e_taxrate", dec("13"));
        // A 0% row adds 30 to both the total and the net, giving 143.00 in all, 13.00 tax and
        // 130.00 net.
        ConvertHost.row(cnyInvoice, "entry", "e_quantity", dec("3"), "e_recamount", dec("30"), "e_taxrate", dec("0"));
        // from a USD receivable priced without tax
        DynamicObject usdInvoice = ConvertHost.target("ar_invoice", ConvertHost.usd, "isincludetax", false);
        // Tax-exclusive: 2 × 10 = 20 net, plus 13% makes 2.60 tax and 22.60 USD.
        DynamicObject usdRow = ConvertHost.row(usdInvoice, "entry", "e_quantity", dec("2"), "e_unitprice", dec("10"),
                "e_taxrate", dec("13"));

        ConvertHost.convert(new BillToInvoiceArConvertPlugin(), "ar_finarbill", "ar_invoice", cnyInvoice, usdInvoice);

        // A CNY invoice that already carries 1 is expected to keep it.
        assertEquals(dec("1"), cnyInvoice.getBigDecimal("exchangerate"));
        assertEquals(dec("143.00"), cnyInvoice.getBigDecimal("recamount"));
        assertEquals(dec("13.00"), cnyInvoice.getBigDecimal("tax"));
        assertEquals(dec("130.00"), cnyInvoice.getBigDecimal("localamt"));

        // The rate 7 comes from the USD-to-CNY entry of the rate table, so 22.60 × 7 = 158.20 and
        // the net 20 × 7 = 140.00 in CNY.
        assertEquals(dec("7"), usdInvoice.getBigDecimal("exchangerate"));
        assertEquals(dec("22.60"), usdInvoice.getBigDecimal("recamount"));
        assertEquals(dec("158.20"), usdInvoice.getBigDecimal("reclocalamt"));
        assertEquals(dec("140.00"), usdInvoice.getBigDecimal("localamt"));
        assertEquals(dec("158.20"), usdRow.getBigDecimal("e_reclocalamt"));
        assertEquals(dec("158.20"), usdRow.getBigDecimal("e_unverifiedwriteoffamt"));
    }
}
