/*
 * Checks that the receivable plug-in prices each target bill and builds a plan from the payment
 * condition, but only for bills that do not have a plan yet. ConvertHost.reset supplies CNY books
 * and a USD rate of 7. One bill is split across a two-row condition, with rounding to the
 * currency's 2 places; the other keeps the plan the rule carried over.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FinArDisposeDuePlanPluginTest {

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
    }

    @Test
    void itPricesTheReceivablesAndPlansOnlyThoseWithoutAPlan() {
        DynamicObject condition = ConvertHost.target("bd_paycondition", null, "number", "30-70");
        // The shares are 30% and 70%, due 15 and 45 days after the business date.
        ConvertHost.row(condition, "entry", "rate", dec("30"), "days", 15);
        ConvertHost.row(condition, "entry", "rate", dec("70"), "days", 45);
        SaveServiceHelper.save(new DynamicObject[]{condition});
        // from a USD sales order received on the 30/70 condition
        DynamicObject byCondition = ConvertHost.target("ar_finarbill", ConvertHost.usd, "isincludetax", false,
                "paycond", condition);
        // 3 × 33.33 = 99.99 USD without tax, which is 699.93 CNY at the rate 7.
        DynamicObject row = ConvertHost.row(byCondition, "entry", "e_quantity", dec("3"), "e_unitprice", dec("33.33"), "e_taxrate", dec("0"));
        // from a sales order whose plan the rule carried over
        DynamicObject planned = ConvertHost.target("ar_finarbill", ConvertHost.cny, "isincludetax", true);
        // Tax-inclusive: 2 × 56.5 = 113.00, of which 13.00 is tax at 13%.
        ConvertHost.row(planned, "entry", "e_quantity", dec("2"), "e_taxunitprice", dec("56.5"), "e_taxrate", dec("13"));
        // Because this bill already has a plan row, no plan is expected to be built for it.
        ConvertHost.row(planned, "planentity", "planpricetax", dec("113"));

        ConvertHost.convert(new FinArDisposeDuePlanPlugin(), "sm_salorder", "ar_finarbill", byCondition, planned);

        assertEquals(dec("99.99"), byCondition.getBigDecimal("recamount"));
        assertEquals(dec("99.99"), row.getBigDecimal("e_recamount"));
        assertEquals(dec("699.93"), byCondition.getBigDecimal("unsettlelocalamt"));
        DynamicObjectCollection plans = byCondition.getDynamicObjectCollection("planentity");
        assertEquals(2, plans.size());
        // 30% of 99.99 is 29.997, rounded to 30.00; the last row takes the rest, 99.99 − 30.00 =
        // 69.99, so the plan adds up to the bill. Locally 30.00 × 7 = 210.00, and 210.00 + 489.93
        // = 699.93.
        assertEquals(dec("30.00"), plans.get(0).getBigDecimal("planpricetax"));
        assertEquals(dec("210.00"), plans.get(0).getBigDecimal("planpricetaxloc"));
        assertEquals(dec("69.99"), plans.get(1).getBigDecimal("planpricetax"));
        assertEquals(dec("489.93"), plans.get(1).getBigDecimal("planpricetaxloc"));
        // The bill's due date is expected to be that of its latest plan row, 45 days after the
        // business date.
        Calendar due = Calendar.getInstance();
        due.setTime(ConvertHost.BIZDATE);
        due.add(Calendar.DAY_OF_MONTH, 45);
        assertEquals(due.getTime(), byCondition.getDate("duedate"));

        assertEquals(dec("113.00"), planned.getBigDecimal("recamount"));
        assertEquals(dec("13.00"), planned.getBigDecimal("tax"));
        assertEquals(1, planned.getDynamicObjectCollection("planentity").size());
    }
}
