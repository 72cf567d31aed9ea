/*
 * Runs the project-budget query operation from a bill form and from a bill list and checks what it
 * opens. On a form the operation takes the bill the view shows; on a list it takes the single
 * selected row, and with more than one it refuses with a tip. When it succeeds, the view records a
 * modal report form carrying the entity number and the bill, as a JSON array, in its custom
 * parameters. The store is cleared before each test so bills saved in one test are not seen in
 * another.
 */
package kd.bos.ext.pmgt.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QueryProjectBudgetOpTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void itShowsTheBudgetOfTheBillItRunsOn() {
        FormShowParameter billForm = new FormShowParameter();
        billForm.setFormId("pm_purorderbill");
        FormView view = new FormView(billForm);
        DynamicObject bill = view.getModel().getDataEntity();
        bill.set("billno", "CG-0001");
        bill.set("project", "P-1");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Changed after the save, so the assertion on CG-0001 shows the operation sends the saved
        // bill, not the form's current data.
        bill.set("billno", "not saved");
        QueryProjectBudgetOp op = new QueryProjectBudgetOp();
        op.setView(view);
        op.setEntityId("pm_purorderbill");

        assertTrue(op.invoke().isSuccess());

        ReportShowParameter shown = (ReportShowParameter) view.getShownForms().get(0);
        assertEquals("pmbs_projectbudgetview", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("pm_purorderbill", shown.getCustomParams().get("entityNumber"));
        // dataEntity is a JSON array string; its first element is the bill.
        String dataEntity = JSON.parseArray((String) shown.getCustomParams().get("dataEntity")).getString(0);
        assertTrue(dataEntity.contains("CG-0001") && dataEntity.contains("P-1"), dataEntity);
    }

    @Test
    void onAListItShowsTheBudgetOfTheSelectedBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        bill.set("billno", "CG-0002");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        ListShowParameter listForm = new ListShowParameter();
        listForm.setFormId("pm_purorderbill_list");
        ListView list = new ListView(listForm);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(bill.getPkValue()));
        list.setSelectedRows(rows);
        QueryProjectBudgetOp op = new QueryProjectBudgetOp();
        op.setView(list);
        op.setEntityId("pm_purorderbill");

        assertTrue(op.invoke().isSuccess());

        String dataEntity = (String) list.getShownForms().get(0).getCustomParams().get("dataEntity");
        assertTrue(dataEntity.contains("CG-0002"), dataEntity);
    }

    @Test
    void onAListItNeedsExactlyOneBill() {
        ListShowParameter listForm = new ListShowParameter();
        listForm.setFormId("pm_purorderbill_list");
        ListView list = new ListView(listForm);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Ids 1 and 2 were never saved; the tip asserted below is about the number of selected
        // rows.
        rows.addAll(Arrays.asList(new ListSelectedRow(1L), new ListSelectedRow(2L)));
        list.setSelectedRows(rows);
        QueryProjectBudgetOp op = new QueryProjectBudgetOp();
        op.setView(list);
        op.setEntityId("pm_purorderbill");

        assertFalse(op.invoke().isSuccess());

        // The tip says only one bill may be selected, and no form is opened.
        assertEquals(Arrays.asList("只能选择一张单据。"), list.getNotifications("tip"));
        assertTrue(list.getShownForms().isEmpty());
    }
}
