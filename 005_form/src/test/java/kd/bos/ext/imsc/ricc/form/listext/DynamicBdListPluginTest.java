/*
 * Checks the list plug-in that adds transfer-packet actions for the entity named by the riccFormId
 * custom param, here bd_exrate_tree. Each test opens a fresh list view whose toolbar receives the
 * addpacket button, with fasttransfer as its first item. beforeItemClick checks the selected rows
 * against the pack limit, taken from a saved ricc_initconfig or the default 1000, and checks the
 * import-template flag. itemClick opens the packet or fast-transfer form, and the close callback
 * reports the outcome. Export of exchange rates is also checked to drop the indirect rate.
 */
package kd.bos.ext.imsc.ricc.form.listext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DynamicBdListPluginTest {

    private ListView view;
    private Container toolbar;
    private DynamicBdListPlugin plugin;

    @BeforeEach
    void openList() {
        // Clears stored data first, so a ricc_initconfig saved by one test cannot set the limit in
        // another; the default-limit test relies on this.
        DataStore.clear();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setCustomParam("riccFormId", "bd_exrate_tree");
        // Lets the environment add packets; one test removes it to get the locked button.
        showParameter.setCustomParam("canAddPacket", true);
        view = new ListView(showParameter);
        toolbar = new Container("toolbarap");
        view.addControl(toolbar);
        plugin = new DynamicBdListPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
    }

    /**
     * Saves one ricc_initconfig with the given row limit and import-template flag, read later by
     * beforeItemClick.
     */
    private void config(int packDataLimit, boolean importTemplateId) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("ricc_initconfig");
        config.set("packdatalimit", packDataLimit);
        config.set("importtemplateid", importTemplateId);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /**
     * Replaces the view's selection with one row per primary key given, in order.
     */
    private void select(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        view.setSelectedRows(rows);
    }

    /**
     * Runs only the before-click check and reports whether it cancelled the click; notifications
     * it raises stay on the view.
     */
    private boolean clickCancelled(String itemKey) {
        BeforeItemClickEvent evt = new BeforeItemClickEvent(view, itemKey);
        plugin.beforeItemClick(evt);
        return evt.isCancel();
    }

    @Test
    void selectedRowsAreAddedToATransferPacket() {
        // Builds the toolbar button before the click checks run, so it can be read from the
        // toolbar afterwards.
        plugin.afterCreateNewData(new EventObject(view));
        config(10, true);
        select(11L, 12L);

        // Two rows within a limit of 10, with the import flag set, pass the check.
        assertFalse(clickCancelled("addpacket"));
        plugin.itemClick(new ItemClickEvent(view, "addpacket"));
        // The "success" return on the addPacketClose action gives the success notification checked
        // at the end.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "addPacketClose", "success"));

        Map<String, Object> button = toolbar.getAddedControls().get(0);
        assertEquals("addpacket", button.get("key"));
        assertEquals("fasttransfer", ((List<Map<String, Object>>) button.get("items")).get(0).get("key"));
        assertTrue(view.isEnable("addpacket"));
        FormShowParameter packet = view.getShownForms().get(0);
        assertEquals("ricc_addpacket", packet.getFormId());
        assertEquals("bd_exrate_tree", packet.getCustomParam("entitynumber"));
        // The selected primary keys are passed on in selection order, together with the entity
        // number from riccFormId.
        assertEquals(Arrays.asList(11L, 12L), packet.getCustomParam("pkids"));
        assertEquals(view.getPageId(), packet.getParentPageId());
        // The close callback names this plug-in class and the addPacketClose action, so the packet
        // form's close returns to closedCallBack.
        assertEquals(DynamicBdListPlugin.class.getName(), packet.getCloseCallBack().getClassName());
        assertEquals("addPacketClose", packet.getCloseCallBack().getActionId());
        assertEquals("添加到传输包成功。", view.getNotifications("success").get(0));
    }

    @Test
    void addingToAPacketNeedsRowsWithinTheLimitAndImportTemplateIds() {
        // With no rows selected, fasttransfer is cancelled with a tip to select data first.
        assertTrue(clickCancelled("fasttransfer"));
        assertEquals("请先选择需要处理的数据！", view.getNotifications("tip").get(0));

        config(2, false);
        select(1L, 2L, 3L);
        assertTrue(clickCancelled("addpacket"));
        // Three rows against a limit of 2 raise a tip naming the limit of 2.
        assertTrue(view.getNotifications("tip").get(1).contains("不得超过2条"));

        select(1L, 2L);
        assertTrue(clickCancelled("addpacket"));
        // Two rows are within the limit, but the import flag is false, so an error about import
        // template IDs cancels the click.
        assertTrue(view.getNotifications("error").get(0).contains("引入模板ID"));

        // The same config does not cancel ricc_sync.
        assertFalse(clickCancelled("ricc_sync"));
    }

    @Test
    void withoutAConfigTheDefaultLimitHolds() {
        // The array is passed as the varargs itself, giving 1001 null keys, one over the default
        // limit of 1000 that applies with no saved config.
        select(new Object[1001]);
        assertTrue(clickCancelled("addpacket"));
        assertTrue(view.getNotifications("tip").get(0).contains("不得超过1000条"));
    }

    @Test
    void whereTheEnvironmentMayNotAddPacketsTheButtonIsLockedWithATip() {
        // Removing canAddPacket is expected to give the environment tip and to disable both the
        // button and its fasttransfer item.
        view.getFormShowParameter().getCustomParams().remove("canAddPacket");

        plugin.afterCreateNewData(new EventObject(view));

        Map<String, Object> tips = (Map<String, Object>) toolbar.getAddedControls().get(0).get("ctlTips");
        assertTrue(tips.get("content").toString().contains("当前环境不支持添加到传输包"));
        assertFalse(view.isEnable("addpacket"));
        assertFalse(view.isEnable("fasttransfer"));
    }

    @Test
    void fastTransferAndSyncClicks() {
        select(5L);
        plugin.itemClick(new ItemClickEvent(view, "fasttransfer"));
        // The sync key is given in upper case and is still expected to be handled; its success
        // message mentions taking the data off the shelf.
        plugin.itemClick(new ItemClickEvent(view, "RICC_SYNC"));
        // A "cancel" return adds no notification, so exactly one success message, from the sync,
        // is expected.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "addPacketClose", "cancel"));

        assertEquals("ricc_fasttransfer", view.getShownForms().get(0).getFormId());
        assertEquals(1, view.getNotifications("success").size());
        assertTrue(view.getNotifications("success").get(0).contains("已下架"));
    }

    @Test
    void exportOfExchangeRatesLeavesOutTheIndirectRate() {
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_exrate_tree");
        rate.set("excval", new BigDecimal("7.1"));
        rate.set("indirectexrate", new BigDecimal("0.14"));

        // The export hook receives the queried rows and is expected to null the indirect rate in
        // place while keeping the rate value 7.1.
        plugin.afterQueryOfExport(new AfterQueryOfExportEvent(view, new DynamicObject[]{rate}));

        assertNull(rate.get("indirectexrate"));
        assertEquals(new BigDecimal("7.1"), rate.get("excval"));
    }
}
