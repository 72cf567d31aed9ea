/*
 * Tests the plug-in of the attachment type panel opened from a payment bill. openPanel saves
 * setting 60 for cas_paybill with types 61 (must upload) and 62, fills bill 11's form in status A,
 * and open() runs the host lifecycle: initialize, createNewData on the plug-in and then on the
 * model, afterCreateNewData, and afterBindData. The panel finds its bill through the parentPageId
 * parameter and copies the setting's types into entryentity rows along with the bill's id and
 * number. The grid is editable while the bill is in status A and locked once it is in status C.
 * The refreshattachtype operation reloads a changed setting and cancels the first refresh with a
 * confirm message.
 */
package kd.bos.ext.tmc.plugin.fbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AttachTypePanelEditTest {

    private FormView bill;
    private FormView panel;
    private AttachTypePanelEdit plugin;

    /** The attachment type setting of the payment bill: types {id, name, must upload}; saved. */
    private static void setting(Object[]... types) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("fbd_attachtype_setting");
        // Every setting is saved with id 60; the second test clears the store before saving again,
        // so there is still only one setting.
        setting.set("id", 60L);
        setting.set("billtype", "cas_paybill");
        setting.set("enable", "1");
        for (Object[] type : types) {
            DynamicObject row = setting.getDynamicObjectCollection("entryentity").addNew();
            row.set("id", type[0]);
            row.set("attachname", type[1]);
            row.set("ismustupload", type[2]);
            // Every type applies at the submit node.
            row.set("atoperatenode", "submit");
        }
        SaveServiceHelper.save(new DynamicObject[] {setting});
    }

    /** Saved bill 11 opens its attachment type panel. */
    @BeforeEach
    void openPanel() {
        DataStore.clear();
        // Type 61 must be uploaded and 62 need not, so rows() reads 61|...|true and 62|...|false.
        setting(new Object[] {61L, "合同", true}, new Object[] {62L, "发票", false});
        FormShowParameter billParameter = new FormShowParameter();
        billParameter.setFormId("cas_paybill");
        bill = new FormView(billParameter);
        bill.getModel().setValue("id", 11L);
        bill.getModel().setValue("billno", "B11");
        // Status A leaves the grid editable; the first test moves the bill to C to lock it.
        bill.getModel().setValue("billstatus", "A");
        open();
    }

    /** The host's lifecycle of the panel's plug-in. */
    private void open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fbd_attachtype_panel");
        // The bill's page id is passed as a custom parameter, and it is the key under which the
        // bill's cache must record the panel as childPageId.
        parameter.setCustomParam("parentPageId", bill.getPageId());
        panel = new FormView(parameter);
        panel.addControl(new EntryGrid("entryentity"));
        plugin = new AttachTypePanelEdit();
        plugin.setView(panel);
        plugin.initialize();
        BizDataEventArgs created = new BizDataEventArgs();
        // The same event goes to the plug-in and then to the model, in host order.
        plugin.createNewData(created);
        ((FormDataModel) panel.getModel()).createNewData(created);
        plugin.afterCreateNewData(new EventObject(panel));
        plugin.afterBindData(new EventObject(panel));
    }

    private List<String> rows() {
        // Each row reads as id|name|must-upload, for example 61|...|true.
        return panel.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("attachtypeid") + "|"
            + r.get("attachtypename") + "|" + r.get("mustupload")).collect(Collectors.toList());
    }

    private BeforeDoOperationEventArgs operate(String key) {
        FormOperate operate = new FormOperate();
        // The operation is built without a view, so only its key reaches beforeDoOperation.
        operate.initialize(Collections.singletonMap("key", key));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(args);
        return args;
    }

    @Test
    void theTypesOfTheBillsSettingAreTheRowsToUploadTo() {
        assertEquals(Arrays.asList("61|合同|true", "62|发票|false"), rows());
        assertEquals(11L, panel.getModel().getValue("releasebillid"));
        assertEquals("B11", panel.getModel().getValue("billno"));
        assertEquals(true, panel.getModel().getValue("attachtypesetting"));
        assertTrue(panel.isEnable("entryentity"));
        assertEquals(panel.getPageId(), bill.getPageCache().get("childPageId"));

        // Moving the bill to status C and binding again must lock the grid.
        bill.getModel().setValue("billstatus", "C");
        plugin.afterBindData(new EventObject(panel));
        assertFalse(panel.isEnable("entryentity"));

        // Saving the panel data gives it a primary key, and reopening the panel must load that
        // saved record rather than create a new one.
        SaveServiceHelper.save(new DynamicObject[] {panel.getModel().getDataEntity()});
        Object saved = panel.getModel().getDataEntity().getPkValue();
        open();
        assertEquals(saved, panel.getModel().getDataEntity().getPkValue());
    }

    @Test
    void aChangedSettingRefreshesTheRowsAndStopsTheRefreshToSaySo() {
        // Clearing the store and saving again replaces setting 60 with one that has a third type,
        // 63.
        DataStore.clear();
        setting(new Object[] {61L, "合同", true}, new Object[] {62L, "发票", false}, new Object[] {63L, "回单", false});
        BeforeDoOperationEventArgs refresh = operate("refreshattachtype");

        assertTrue(refresh.isCancel());
        // The cancel message begins with a fixed text and is also the only confirm notification
        // shown.
        assertTrue(refresh.getCancelMessage().startsWith("附件分类信息有刷新"));
        assertEquals(Collections.singletonList(refresh.getCancelMessage()), panel.getNotifications("confirm"));
        assertEquals(Arrays.asList("61|合同|true", "62|发票|false", "63|回单|false"), rows());
        // A second refresh right after finds the rows already equal to the setting, so it is not
        // cancelled.
        assertFalse(operate("refreshattachtype").isCancel());
    }
}
