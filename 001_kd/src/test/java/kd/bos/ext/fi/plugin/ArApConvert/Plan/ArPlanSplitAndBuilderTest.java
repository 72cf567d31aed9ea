/*
 * Checks the two steps of plan splitting. PlanSplitSchemeServiceHelper.matchSingleScheme first
 * picks the enabled scheme whose condition rows fit the bill. ArPlanSplitAndBuilder.splitAndBuild
 * then rebuilds planentity with one row per value of the scheme's dimension fields. Each test
 * empties the store itself and stores its own org instead of calling ConvertHost.reset. The
 * scheme's condition lists org ids between commas.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.row;
import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The split of a receivable's plan by the dimensions of the split scheme that matches it. */
class ArPlanSplitAndBuilderTest {

    /**
     * This is the bill's business date; the bill has no payment condition, so its plan rows are
     * expected to fall due on it.
     */
    static final Date BIZDATE = new GregorianCalendar(2026, 10, 20).getTime();

    /**
     * The system property set by the first test is removed after each test so it does not leak
     * into other tests in the same JVM.
     */
    @AfterEach
    void tearDown() {
        System.clearProperty("allowMaterialSplitPlanEntry");
    }

    @Test
    void theMatchingSchemeSplitsThePlanByMaterial() {
        DataStore.clear();
        // This is turned on for the material split test only; tearDown removes it.
        System.setProperty("allowMaterialSplitPlanEntry", "true");
        DynamicObject org = save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ar_plansplit_scheme");
        scheme.set("name", "by material");
        scheme.set("enable", "1");
        // The condition row matches the org field with "in" against the org id written between
        // commas.
        row(scheme, "c_entry", "field", "org", "condition", "in", "clargevalue_tag", "," + org.getPkValue() + ",");
        // The dimension row pairs the entry's e_material with the plan's planmaterial, so plan
        // rows are grouped by material.
        row(scheme, "d_entry", "detailkey", "e_material", "plankey", "planmaterial");
        save(scheme);
        DynamicObject bolt = save(BusinessDataServiceHelper.newDynamicObject("bd_material"));
        DynamicObject nut = save(BusinessDataServiceHelper.newDynamicObject("bd_material"));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        bill.set("org", org);
        bill.set("bizdate", BIZDATE);
        row(bill, "entry", "e_material", bolt, "e_recamount", new BigDecimal("100"), "e_reclocalamt", new BigDecimal("700"));
        row(bill, "entry", "e_material", nut, "e_recamount", new BigDecimal("30"), "e_reclocalamt", new BigDecimal("210"));
        // Bolt appears in rows 0 and 2 and nut in row 1, so bolt sums to 100 + 20 = 120 and 700 +
        // 140 = 840, and nut to 30.
        row(bill, "entry", "e_material", bolt, "e_recamount", new BigDecimal("20"), "e_reclocalamt", new BigDecimal("140"));

        DynamicObject matched = PlanSplitSchemeServiceHelper.matchSingleScheme(bill);
        ArPlanSplitAndBuilder.splitAndBuild(bill, matched);

        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        // Plan rows follow the order in which each material first appears, bolt before nut.
        assertEquals(2, plans.size());
        assertEquals(bolt, plans.get(0).get("planmaterial"));
        assertEquals(new BigDecimal("120"), plans.get(0).getBigDecimal("planpricetax"));
        assertEquals(new BigDecimal("840"), plans.get(0).getBigDecimal("unplansettlelocamt"));
        assertEquals(new BigDecimal("30"), plans.get(1).getBigDecimal("planpricetax"));
        assertEquals(BIZDATE, plans.get(1).getDate("planduedate"));
        DynamicObjectCollection details = bill.getDynamicObjectCollection("entry");
        // Each entry row is expected to record the index of its plan group: rows 0 and 2 are in
        // group 0, row 1 in group 1.
        assertEquals(0, details.get(2).getInt("e_splitdimensionid"));
        assertEquals(1, details.get(1).getInt("e_splitdimensionid"));
    }

    @Test
    void aSchemeOfAnOrgWhoseIdHoldsTheBillsOrgIdDoesNotMatch() {
        DataStore.clear();
        DynamicObject org = save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ar_plansplit_scheme");
        scheme.set("enable", "1");
        // The tag holds the bill's org id with a 1 appended, so it contains the id as text but not
        // as a comma-bounded item; matching on whole items finds no scheme.
        row(scheme, "c_entry", "field", "org", "condition", "in", "clargevalue_tag", "," + org.getPkValue() + "1,");
        save(scheme);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        // No business date or rows are set because only matching is checked.
        bill.set("org", org);

        assertNull(PlanSplitSchemeServiceHelper.matchSingleScheme(bill));
    }
}
