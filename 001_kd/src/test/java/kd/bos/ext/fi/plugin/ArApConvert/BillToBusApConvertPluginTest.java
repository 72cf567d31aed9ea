/*
 * Tests BillToBusApConvertPlugin on purchase in-bills converted into ap_busbill targets.
 * ConvertHost builds the targets and their entry rows, saves base data, and runs the plugin over
 * both bills in one batch. The plugin is expected to total tax-inclusive and tax-exclusive rows
 * into header amounts and turn them into local amounts by the exchange rate. It also fills row
 * write-off amounts and picks the invoice business type from the supplier's invoice category,
 * falling back to the SP00002_S type.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.plugin.ArApConvert.enums.InvoiceBizTypeEnum;

class BillToBusApConvertPluginTest {

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itPricesTheTwoPayablesAndFillsTheirWriteOffAmounts() {
        // Stores the fallback type under the enum's id, with the same mulbiz row as ownType, so it
        // can be found for this conversion.
        DynamicObject specialInvoice = ConvertHost.values(
                ConvertHost.target("bd_invoicebiztype", null), "id", InvoiceBizTypeEnum.SP00002_S.getValue());
        ConvertHost.row(specialInvoice, "mulbiz", "fbasedataid", "83bfebc8000002ac");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{specialInvoice});
        DynamicObject supplier = ConvertHost.save("bd_supplier", "name", "Supplier A");
        // a supplier whose invoice category has its own invoice business type
        DynamicObject category = ConvertHost.save("bd_invoicetype", "number", "IT-1");
        DynamicObject ownType = ConvertHost.save("bd_invoicebiztype", "number", "OWN");
        ConvertHost.row(ownType, "mulinvoicetype", "fbasedataid", category);
        ConvertHost.row(ownType, "mulbiz", "fbasedataid", "83bfebc8000002ac");
        ConvertHost.save(ownType);
        // Only supplier B's category is linked to ownType; supplier A has no category, so the CNY
        // bill gets the fallback type.
        DynamicObject supplierB = ConvertHost.save("bd_supplier", "name", "Supplier B", "invoicecategory", category);
        // from a CNY purchase in-bill: tax-inclusive unit price
        DynamicObject cnyBill = ConvertHost.target("ap_busbill", ConvertHost.cny, "isincludetax", true,
                "asstacttype", "bd_supplier", "asstact", supplier);
        // Trace: 2 × 113 = 226 tax-inclusive; tax 226 − 226 / 1.13 = 26; amount 200; at the CNY
        // rate the base total is also 226.
        ConvertHost.row(cnyBill, "entry", "e_quantity", dec("2"), "e_taxunitprice", dec("113"), "e_taxrate", dec("13"));
        // from a USD purchase in-bill: unit price without tax, two rows
        DynamicObject usdBill = ConvertHost.target("ap_busbill", ConvertHost.usd, "isincludetax", false,
                "asstacttype", "bd_supplier", "asstact", supplierB);
        // Trace: 3 × 10 + 1 × 5 = 35; tax 6% gives 2.10; total 37.10; at rate 7 this is 259.70,
        // with tax 14.70 and amount 245.00 in local currency.
        ConvertHost.row(usdBill, "entry", "e_quantity", dec("3"), "e_unitprice", dec("10"), "e_taxrate", dec("6"));
        ConvertHost.row(usdBill, "entry", "e_quantity", dec("1"), "e_unitprice", dec("5"), "e_taxrate", dec("6"));

        ConvertHost.convert(new BillToBusApConvertPlugin(), "im_purinbill", "ap_busbill", cnyBill, usdBill);

        assertEquals(dec("226.00"), cnyBill.getBigDecimal("pricetaxtotal"));
        assertEquals(dec("26.00"), cnyBill.getBigDecimal("tax"));
        assertEquals(dec("200.00"), cnyBill.getBigDecimal("amount"));
        assertEquals(dec("226.00"), cnyBill.getBigDecimal("pricetaxtotalbase"));
        assertEquals(InvoiceBizTypeEnum.SP00002_S.getValue(), cnyBill.getLong("invoicebiztype.id"));
        // The payment org is left unset by this conversion.
        assertNull(cnyBill.get("payorg"));
        assertEquals(ConvertHost.BIZDATE, cnyBill.getDate("bookdate"));

        assertEquals(ownType.getLong("id"), usdBill.getLong("invoicebiztype.id"));
        assertEquals(dec("7"), usdBill.getBigDecimal("exchangerate"));
        assertEquals(dec("37.10"), usdBill.getBigDecimal("pricetaxtotal"));
        assertEquals(dec("2.10"), usdBill.getBigDecimal("tax"));
        assertEquals(dec("259.70"), usdBill.getBigDecimal("pricetaxtotalbase"));
        assertEquals(dec("14.70"), usdBill.getBigDecimal("taxlocamt"));
        assertEquals(dec("245.00"), usdBill.getBigDecimal("localamt"));
        DynamicObject row = usdBill.getDynamicObjectCollection("entry").get(0);
        // Row 0: 30 × 1.06 = 31.80 unwritten-off, × 7 = 222.60 uninvoiced local; tax unit price 10
        // × 1.06 = 10.6.
        assertEquals(dec("31.80"), row.getBigDecimal("e_unwoffamt"));
        assertEquals(dec("222.60"), row.getBigDecimal("e_uninvoicedlocamt"));
        assertEquals(0, dec("10.6").compareTo(row.getBigDecimal("e_taxunitprice")));
        // compareTo is used so the scale of the computed values does not matter.
        assertEquals(0, dec("3").compareTo(row.getBigDecimal("e_baseunitqty")));
    }
}
