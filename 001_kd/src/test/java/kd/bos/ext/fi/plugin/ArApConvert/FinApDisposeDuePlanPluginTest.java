/*
 * Checks that the payable plug-in prices each target bill and builds its payment plan, either from
 * a payment condition or as one row for the whole bill. Each test rebuilds the store through
 * ConvertHost.reset, which gives CNY books and a USD rate of 7. The condition, supplier and
 * purchase order are stored before conversion because the bill built from an order is expected to
 * get its supplier data from the stored records.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FinApDisposeDuePlanPluginTest {

    /**
     * This is the due date set on the bill built from the order; with no payment condition, its
     * single plan row is expected to keep this date.
     */
    static final Date DUE = new GregorianCalendar(2026, 11, 31).getTime();

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itPricesThePayablesAndBuildsTheirPaymentPlans() {
        // ConvertHost.target also sets the org, a null currency and the business date on this
        // condition; each entry row gives a share in percent and a number of days.
        DynamicObject condition = ConvertHost.target("bd_paycondition", null, "number", "50-50");
        ConvertHost.row(condition, "entry", "rate", dec("50"), "days", 0);
        ConvertHost.row(condition, "entry", "rate", dec("50"), "days", 10);
        // Neither target nor row stores anything, so the condition is saved here with both rows in
        // it.
        SaveServiceHelper.save(new DynamicObject[]{condition});
        DynamicObject supplier = ConvertHost.save("bd_supplier", "name", "Supplier A", "paymentcurrency", ConvertHost.usd);
        ConvertHost.row(supplier, "entry_bank", "bankaccount", "6222-9");
        // The supplier is saved once bare and again after its bank row is added, so the stored
        // copy holds the account the order-based bill is expected to show.
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        DynamicObject order = ConvertHost.save("pm_purorderbill", "billno", "PO-7", "supplier", supplier);
        // from a purchase in-bill paid on the 50/50 condition, from the given bank
        DynamicObject byCondition = ConvertHost.target("ap_finapbill", ConvertHost.cny, "isincludetax", true,
                "paycond", condition, "payorg", ConvertHost.org);
        // Tax-inclusive: 5 × 113 = 565.00 in all; at 13% that is 500 net and 65.00 tax.
        DynamicObject row = ConvertHost.row(byCondition, "detailentry", "quantity", dec("5"), "pricetax", dec("113"), "taxrate", dec("13"));
        // from a USD purchase order whose supplier the rule did not carry over
        DynamicObject fromOrder = ConvertHost.target("ap_finapbill", ConvertHost.usd, "isincludetax", false, "duedate", DUE,
                "sourcebilltype", "pm_purorderbill", "sourcebillid", order.getPkValue());
        // Tax-exclusive at 0%: 3 × 33.33 = 99.99 USD, which the rate 7 turns into 699.93 CNY.
        ConvertHost.row(fromOrder, "detailentry", "quantity", dec("3"), "price", dec("33.33"), "taxrate", dec("0"));

        ConvertHost.convert(new FinApDisposeDuePlanPlugin(), "im_purinbill", "ap_finapbill", byCondition, fromOrder);

        // The payment org given on this target is expected to be cleared.
        assertNull(byCondition.get("payorg"));
        assertEquals(dec("565.00"), byCondition.getBigDecimal("pricetaxtotal"));
        assertEquals(dec("65.00"), byCondition.getBigDecimal("tax"));
        assertEquals(dec("565.00"), row.getBigDecimal("e_pricetaxtotal"));
        DynamicObjectCollection plans = byCondition.getDynamicObjectCollection("planentity");
        // Each condition row yields one plan row of 565 × 50% = 282.50; in CNY the unsettled local
        // amount equals it.
        assertEquals(2, plans.size());
        assertEquals(dec("282.50"), plans.get(0).getBigDecimal("planpricetax"));
        assertEquals(dec("282.50"), plans.get(1).getBigDecimal("unplansettlelocamt"));
        assertEquals("unfreeze", plans.get(1).getString("e_freezestate"));

        // This bill was given no counterparty, payee account or payment currency, so all three are
        // expected to come from the stored order's supplier.
        assertEquals(supplier.getPkValue(), fromOrder.getDynamicObject("asstact").getPkValue());
        assertEquals("6222-9", fromOrder.getString("payeebanknum"));
        assertEquals(ConvertHost.usd.getPkValue(), fromOrder.getDynamicObject("paymentcurrency").getPkValue());
        assertEquals(dec("99.99"), fromOrder.getBigDecimal("pricetaxtotal"));
        assertEquals(dec("699.93"), fromOrder.getBigDecimal("pricetaxtotalbase"));
        // With no condition, one plan row is expected to hold the whole local total and the bill's
        // own due date.
        DynamicObject plan = fromOrder.getDynamicObjectCollection("planentity").get(0);
        assertEquals(dec("699.93"), plan.getBigDecimal("planpricetaxloc"));
        assertEquals(DUE, plan.getDate("planduedate"));
    }
}
