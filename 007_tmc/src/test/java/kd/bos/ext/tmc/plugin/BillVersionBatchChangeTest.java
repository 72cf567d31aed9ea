/*
 * Tests the list operation that opens the batch bill-version change form for the selected bills.
 * Before each test the data store and the operation registry are reset, and a list view over
 * cas_paybill is built with bills 11 and 12 selected. change() then runs the operation against
 * that list. On success, exactly one modal fcs_billversion_change form must open, carrying the
 * entity name and the selected ids as a JSON array string, and no success notification may appear.
 * When the handler registered for billchange returns a fresh OperationResult, no form opens.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BillVersionBatchChangeTest {

    private ListView list;

    @BeforeEach
    void host() {
        // Both resets run first so that the handler registered in aRefusedOperationOpensNothing
        // and any saved rows cannot carry over into the next test.
        DataStore.clear();
        OperationServiceHelper.reset();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cas_paybill");
        list = new ListView(parameter);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The selection order, 11 then 12, is what makes the idsetstr parameter read [11,12].
        rows.add(new ListSelectedRow(11L));
        rows.add(new ListSelectedRow(12L));
        list.setSelectedRows(rows);
    }

    /** The user runs the batch change on the list: the host runs the operation. */
    private OperationResult change() {
        BillVersionBatchChange operate = new BillVersionBatchChange();
        operate.setView(list);
        operate.setEntityId("cas_paybill");
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", "billchange");
        // The key billchange must match the key under which aRefusedOperationOpensNothing
        // registers its handler, or that handler would never be reached.
        operate.initialize(meta);
        return operate.invoke();
    }

    @Test
    void theSelectedBillsOpenInTheBatchChangeForm() {
        assertTrue(change().isSuccess());
        assertTrue(list.getNotifications("success").isEmpty());

        assertEquals(1, list.getShownForms().size());
        FormShowParameter form = list.getShownForms().get(0);
        assertEquals("fcs_billversion_change", form.getFormId());
        assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());
        assertEquals("cas_paybill", form.getCustomParam("entityname"));
        assertEquals("[11,12]", form.getCustomParam("idsetstr"));
    }

    @Test
    void aRefusedOperationOpensNothing() {
        // The handler ignores the ids, objects and option it gets and returns a new
        // OperationResult; after that, the operation must show no form.
        OperationServiceHelper.registerOperation("cas_paybill", "billchange", (ids, objs, option) -> new OperationResult());
        change();

        assertTrue(list.getShownForms().isEmpty());
    }
}
