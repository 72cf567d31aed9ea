/*
 * Checks the invoice-to-receivable plug-in on bills whose amounts already came over with the rule.
 * Only the derived fields are expected to be filled: the tax in CNY, the unsettled and invoiced
 * amounts, the free-row flag and a single plan row. ConvertHost.reset gives CNY books and a USD
 * rate of 7.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class InvoiceToFinArConvertPluginTest {

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itTakesTheInvoicedAmountsAndTaxesThemInTheBooksCurrency() {
        // The customer is saved so that both targets point to a stored customer as their
        // counterparty.
        DynamicObject customer = ConvertHost.save("bd_customer", "name", "Customer A");
        // from a USD invoice: its amounts come over with the rule
        DynamicObject usdBill = ConvertHost.target("ar_finarbill", ConvertHost.usd, "asstacttype", "bd_customer", "asstact", customer);
        // The amounts arrive already filled; only the tax needs converting, 13 × 7 = 91.00, while
        // the local total of 791 is kept as given.
        DynamicObject sold = ConvertHost.row(usdBill, "entry", "e_quantity", dec("1"), "e_unitprice", dec("100"),
                "e_taxunitprice", dec("113"), "e_recamount", dec("113"), "e_reclocalamt", dec("791"), "e_amount", dec("100"),
                "e_tax", dec("13"));
        // With both prices at zero, this row is expected to get e_ispresent set and to add nothing
        // to the totals.
        DynamicObject free = ConvertHost.row(usdBill, "entry", "e_quantity", dec("1"), "e_unitprice", dec("0"),
                "e_taxunitprice", dec("0"));
        // from a CNY invoice
        DynamicObject cnyBill = ConvertHost.target("ar_finarbill", ConvertHost.cny, "asstacttype", "bd_customer", "asstact", customer);
        ConvertHost.row(cnyBill, "entry", "e_quantity", dec("2"), "e_unitprice", dec("10"), "e_taxunitprice", dec("10.6"),
                "e_recamount", dec("21.20"), "e_reclocalamt", dec("21.20"), "e_amount", dec("20"), "e_tax", dec("1.20"));

        ConvertHost.convert(new InvoiceToFinArConvertPlugin(), "ar_invoice", "ar_finarbill", usdBill, cnyBill);

        assertEquals(dec("91.00"), sold.getBigDecimal("e_taxlocalamt"));
        assertEquals(dec("113"), sold.getBigDecimal("e_unsettleamt"));
        assertTrue(free.getBoolean("e_ispresent"));
        // The invoiced and unsettled amounts are expected to equal the sold row's total, because
        // the free row adds zero.
        assertEquals(dec("113"), usdBill.getBigDecimal("invoicedamt"));
        assertEquals(dec("113"), usdBill.getBigDecimal("unsettleamount"));
        assertEquals(dec("791"), usdBill.getBigDecimal("unsettlelocalamt"));
        assertEquals(dec("91.00"), usdBill.getBigDecimal("taxlocamt"));
        // One plan row is expected, holding the whole 113.
        assertEquals(dec("113"), usdBill.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planpricetax"));

        // In CNY the tax is taken at the rate 1, so its local amount stays 1.20.
        assertEquals(dec("1.20"), cnyBill.getBigDecimal("taxlocamt"));
        assertEquals(dec("21.20"), cnyBill.getBigDecimal("recamount"));
        // The invoiced quantity is expected to equal the row's quantity of 2.
        assertEquals(dec("2"), cnyBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_invoicedqty"));
    }
}
