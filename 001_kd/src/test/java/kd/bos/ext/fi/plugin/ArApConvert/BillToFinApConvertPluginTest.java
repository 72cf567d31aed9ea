/*
 * Tests BillToFinApConvertPlugin on purchase in-bills converted into ap_finapbill targets. The
 * plugin prices the header and takes the payee account from the supplier's default bank row. It
 * takes the invoice business type from the supplier's invoice category. When the org plans by
 * plan, the payment plan is split along the payment plan of the purchase order each row links to.
 * A second test expects a KDBizException when the org has no payables initialisation record.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BillToFinApConvertPluginTest {

    /**
     * Calendar months are zero-based, so 11 is the twelfth month and 0 the first.
     */
    static final Date FIRST_DUE = new GregorianCalendar(2026, 11, 1).getTime();
    static final Date LAST_DUE = new GregorianCalendar(2027, 0, 15).getTime();

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itPricesThePayablesAndSplitsTheirPlansByThePurchaseOrderPaymentPlan() {
        // the org settles payables by plan (ap_003 = 2): plans follow the purchase orders' payment plans
        ConvertHost.param(false, "ap_003", "2");
        DynamicObject order = ConvertHost.target("pm_purorderbill", ConvertHost.cny, "billno", "PO-1");
        // Trace: 1130 × 30% = 339.00 due at FIRST_DUE, 1130 × 70% = 791.00 due at LAST_DUE; the
        // last plan's date becomes the header due date.
        ConvertHost.row(order, "purbillentry_pay", "payrate", dec("30"), "paydate", FIRST_DUE);
        ConvertHost.row(order, "purbillentry_pay", "payrate", dec("70"), "paydate", LAST_DUE);
        SaveServiceHelper.save(new DynamicObject[]{order});
        // the supplier's invoice category has its own invoice business type
        DynamicObject category = ConvertHost.save("bd_invoicetype", "number", "IT-1");
        DynamicObject ownType = ConvertHost.save("bd_invoicebiztype", "number", "OWN");
        ConvertHost.row(ownType, "mulinvoicetype", "fbasedataid", category);
        ConvertHost.row(ownType, "mulbiz", "fbasedataid", "83bfebc8000002ac");
        ConvertHost.save(ownType);
        DynamicObject supplier = ConvertHost.save("bd_supplier", "name", "Supplier A", "paymentcurrency", ConvertHost.cny,
                "invoicecategory", category);
        ConvertHost.row(supplier, "entry_bank", "bankaccount", "6222-1", "isdefault_bank", false);
        // The second row is the default, so its account is used even though another row comes
        // first.
        ConvertHost.row(supplier, "entry_bank", "bankaccount", "6222-2", "isdefault_bank", true);
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        // from the purchase order's in-bill: tax-inclusive price
        DynamicObject fromOrder = ConvertHost.target("ap_finapbill", ConvertHost.cny, "isincludetax", true,
                "asstacttype", "bd_supplier", "asstact", supplier);
        // Trace: 10 × 113 = 1130 tax-inclusive, tax 130, amount 1000. The corebill fields tie the
        // row to PO-1, whose number is copied into the plans.
        ConvertHost.row(fromOrder, "detailentry", "quantity", dec("10"), "pricetax", dec("113"), "taxrate", dec("13"),
                "corebilltype", "pm_purorderbill", "corebillid", order.getLong("id"), "corebillno", "PO-1");
        // from a USD in-bill with no order
        DynamicObject usdBill = ConvertHost.target("ap_finapbill", ConvertHost.usd, "isincludetax", false,
                "asstacttype", "bd_supplier", "asstact", supplier);
        // Trace: 5 × 20 = 100 USD at 0% tax, × 7 = 700 local. With no order there is a single plan
        // due at BIZDATE.
        ConvertHost.row(usdBill, "detailentry", "quantity", dec("5"), "price", dec("20"), "taxrate", dec("0"));

        ConvertHost.convert(new BillToFinApConvertPlugin(), "im_purinbill", "ap_finapbill", fromOrder, usdBill);

        assertEquals(dec("1130.00"), fromOrder.getBigDecimal("pricetaxtotal"));
        assertEquals(dec("130.00"), fromOrder.getBigDecimal("tax"));
        assertEquals(dec("1000.00"), fromOrder.getBigDecimal("unverifyamount"));
        assertEquals("6222-2", fromOrder.getString("payeebanknum"));
        assertEquals(ownType.getLong("id"), fromOrder.getLong("invoicebiztype.id"));
        DynamicObjectCollection plans = fromOrder.getDynamicObjectCollection("planentity");
        assertEquals(2, plans.size());
        assertEquals(dec("339.00"), plans.get(0).getBigDecimal("planpricetax"));
        assertEquals(FIRST_DUE, plans.get(0).getDate("planduedate"));
        assertEquals(dec("791.00"), plans.get(1).getBigDecimal("unplansettleamt"));
        assertEquals("PO-1", plans.get(1).getString("plancorebillno"));
        assertEquals(LAST_DUE, fromOrder.getDate("duedate"));

        assertEquals(dec("100.00"), usdBill.getBigDecimal("pricetaxtotal"));
        assertEquals(dec("700.00"), usdBill.getBigDecimal("unsettleamountbase"));
        DynamicObject usdPlan = usdBill.getDynamicObjectCollection("planentity").get(0);
        assertEquals(dec("700.00"), usdPlan.getBigDecimal("planpricetaxloc"));
        assertEquals(ConvertHost.BIZDATE, usdPlan.getDate("planduedate"));
    }

    @Test
    void anOrgWithoutPayablesInitialisedIsRefused() {
        // Removing every ap_init record leaves the org uninitialised, so the conversion throws
        // instead of pricing.
        DataStore.delete("ap_init", null);
        DynamicObject bill = ConvertHost.target("ap_finapbill", ConvertHost.cny, "isincludetax", true);
        ConvertHost.row(bill, "detailentry", "quantity", dec("1"), "pricetax", dec("10"));

        KDBizException e = assertThrows(KDBizException.class,
                () -> ConvertHost.convert(new BillToFinApConvertPlugin(), "im_purinbill", "ap_finapbill", bill));

        assertEquals("ARAPORGNAME_NOT_SET_1", e.getErrorCode().getCode());
        // The message names the org by its name "Org A".
        assertEquals("组织:Org A没有进行应付初始化设置，请到应付应用下先进行结束初始化后再试。", e.getMessage());
    }
}
