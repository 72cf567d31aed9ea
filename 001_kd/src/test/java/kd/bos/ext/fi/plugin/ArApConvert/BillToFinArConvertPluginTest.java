/*
 * Tests BillToFinArConvertPlugin on sales orders converted into ar_finarbill targets. With
 * ar_enabletaxcode on, a row's tax rate comes from its tax code. A payment condition splits the
 * plan by rate and days, and the last split gives the due date. Pushing onto an already saved
 * receivable with auto-save replaces its plan. A bill with no org leaves the rest of the batch
 * converted, and a USD adjustment is turned local by the rate.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BillToFinArConvertPluginTest {

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itTaxesByTaxCodeAndSplitsThePlanByThePaymentCondition() {
        // With the tax code on, the row's own 13% is replaced by the code's 9%.
        ConvertHost.param(true, "ar_enabletaxcode", true);
        DynamicObject vat9 = ConvertHost.save("bd_taxrate", "number", "V9", "taxrate", dec("9"));
        DynamicObject condition = ConvertHost.target("bd_paycondition", null, "number", "40-60");
        // Trace: 109 × 40% = 43.60 due at once, 109 × 60% = 65.40 due 30 days after BIZDATE, which
        // becomes the header due date.
        ConvertHost.row(condition, "entry", "rate", dec("40"), "days", 0);
        ConvertHost.row(condition, "entry", "rate", dec("60"), "days", 30);
        SaveServiceHelper.save(new DynamicObject[]{condition});
        DynamicObject group = ConvertHost.save("bd_customer", "name", "Group company", "internal_company", ConvertHost.org);
        DynamicObject outsider = ConvertHost.save("bd_customer", "name", "Customer B");
        // from a sales order: tax-inclusive price, taxed by the VAT 9% code, paid 40% now and 60% in 30 days
        DynamicObject byCondition = ConvertHost.target("ar_finarbill", ConvertHost.cny, "isincludetax", true,
                "asstacttype", "bd_customer", "asstact", group, "paycond", condition);
        // Trace: 109 tax-inclusive at 9%: amount 109 / 1.09 = 100, tax 9.
        DynamicObject row = ConvertHost.row(byCondition, "entry", "e_quantity", dec("1"), "e_taxunitprice", dec("109"),
                "e_taxrate", dec("13"), "e_taxrateid", vat9);
        // from a USD sales order of another customer, no condition
        DynamicObject usdBill = ConvertHost.target("ar_finarbill", ConvertHost.usd, "isincludetax", false,
                "asstacttype", "bd_customer", "asstact", outsider);
        // Trace: 2 × 50 = 100 USD at 0%, × 7 = 700 unsettled local, with one plan row.
        ConvertHost.row(usdBill, "entry", "e_quantity", dec("2"), "e_unitprice", dec("50"), "e_taxrate", dec("0"));

        ConvertHost.convert(new BillToFinArConvertPlugin(), "sm_salorder", "ar_finarbill", byCondition, usdBill);

        assertEquals(dec("9"), row.getBigDecimal("e_taxrate"));
        assertEquals(dec("109.00"), byCondition.getBigDecimal("recamount"));
        assertEquals(dec("9.00"), byCondition.getBigDecimal("tax"));
        assertEquals(dec("100.00"), byCondition.getBigDecimal("amount"));
        assertTrue(byCondition.getBoolean("relationpay"));
        DynamicObjectCollection plans = byCondition.getDynamicObjectCollection("planentity");
        assertEquals(2, plans.size());
        assertEquals(dec("43.60"), plans.get(0).getBigDecimal("planpricetax"));
        assertEquals(dec("65.40"), plans.get(1).getBigDecimal("planpricetax"));
        assertEquals(dec("60"), plans.get(1).getBigDecimal("p_recrate"));
        Calendar due = Calendar.getInstance();
        due.setTime(ConvertHost.BIZDATE);
        due.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(due.getTime(), byCondition.getDate("duedate"));

        assertFalse(usdBill.getBoolean("relationpay"));
        assertEquals(dec("700.00"), usdBill.getBigDecimal("unsettlelocalamt"));
        assertEquals(1, usdBill.getDynamicObjectCollection("planentity").size());
    }

    @Test
    void pushedOntoASavedReceivableItReplansAndClearsTheSavedPlan() {
        // A stored receivable with an entry and a plan row of 40, to be overwritten by the push.
        DynamicObject saved = ConvertHost.target("ar_finarbill", ConvertHost.cny);
        ConvertHost.row(saved, "entry", "e_recamount", dec("40"));
        ConvertHost.row(saved, "planentity", "planpricetax", dec("40"));
        SaveServiceHelper.save(new DynamicObject[]{saved});
        // The pushed target reuses the saved bill's id, so the conversion works on an existing
        // receivable.
        DynamicObject pushed = ConvertHost.target("ar_finarbill", ConvertHost.cny, "id", saved.getPkValue(), "isincludetax", false);
        ConvertHost.row(pushed, "entry", "e_quantity", dec("1"), "e_unitprice", dec("100"), "e_taxrate", dec("0"));
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setAutoSave(true);

        ConvertHost.convert(new BillToFinArConvertPlugin(), new BillEntityType("sm_salorder"), "ar_finarbill", rule,
                OperateOption.create(), pushed);

        assertEquals(dec("100.00"), pushed.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planpricetax"));
        DynamicObject reloaded = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "ar_finarbill");
        // The stored plan is cleared and the stored entry's split dimension reset to 0, while the
        // pushed bill carries a new plan of 100.
        assertTrue(reloaded.getDynamicObjectCollection("planentity").isEmpty());
        assertEquals(Integer.valueOf(0), reloaded.getDynamicObjectCollection("entry").get(0).get("e_splitdimensionid"));
    }

    @Test
    void aBillWithNoOrgLeavesTheOthersOfTheBatchConverted() {
        // Passing "org" as null leaves this target without an org; the bill after it must still
        // convert.
        DynamicObject noOrg = ConvertHost.target("ar_finarbill", ConvertHost.cny, "org", null);
        DynamicObject bill = ConvertHost.target("ar_finarbill", ConvertHost.cny, "isincludetax", false);
        ConvertHost.row(bill, "entry", "e_quantity", dec("1"), "e_unitprice", dec("100"), "e_taxrate", dec("0"));

        ConvertHost.convert(new BillToFinArConvertPlugin(), "sm_salorder", "ar_finarbill", noOrg, bill);

        assertEquals(dec("100.00"), bill.getBigDecimal("recamount"));
    }

    @Test
    void theAdjustmentOfAUsdBillTurnsLocalByTheRate() {
        DynamicObject usdBill = ConvertHost.target("ar_finarbill", ConvertHost.usd, "isincludetax", false);
        // Trace: an adjustment of 1 USD at rate 7 gives 7.00 on the row and the same 7.00 summed
        // into the header.
        DynamicObject row = ConvertHost.row(usdBill, "entry", "e_quantity", dec("2"), "e_unitprice", dec("50"),
                "e_taxrate", dec("0"), "e_adjustamount", dec("1"));

        ConvertHost.convert(new BillToFinArConvertPlugin(), "sm_salorder", "ar_finarbill", usdBill);

        assertEquals(dec("7.00"), row.getBigDecimal("e_adjustlocalamt"));
        assertEquals(dec("7.00"), usdBill.getBigDecimal("adjustlocalamt"));
    }
}
