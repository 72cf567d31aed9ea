/*
 * Tests the change-content plugin on a bill view linked to a change-content drawer page. After
 * grid rows are bound, the plugin colours cells whose field changed in the bill's current version,
 * here qty in version 2, and leaves older-version changes unmarked. Clicking such a cell finds the
 * matching node in the drawer's cached tree, focuses and expands it, and sends the drawer's
 * actions. The two views are linked through the drawer's page id in the bill's custom parameters
 * and the tree JSON in the drawer's page cache.
 */
package kd.bos.ext.scmc.changemodel.plugin;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;

class ChangeContentPluginTest {

    @Test
    void theCellsChangedInTheLastVersionAreMarkedAndAClickFindsThemInTheChangeTree() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("qty");
        DynamicObject bill = ChangeModelHost.saveBill("PO-1", "C", 2);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        // The price change belongs to version 1 while the bill is at version 2, so it gets no
        // style, and only one cell style is expected.
        ChangeModelHost.saveLog(bill.getPkValue(), 1, "C", "billentry/" + row.getPkValue() + "/price");
        ChangeModelHost.saveLog(bill.getPkValue(), 2, "C", "billentry/" + row.getPkValue() + "/qty");

        FormShowParameter drawerParameter = new FormShowParameter();
        drawerParameter.setFormId("msbd_changecontent");
        FormView drawer = new FormView(drawerParameter);
        TreeView tree = new TreeView("changetreeview");
        drawer.addControl(tree);
        TreeNode root = new TreeNode("root", "PO-1");
        root.getChildren().add(new TreeNode(row.getPkValue() + "qty", "数量"));
        // The tree is cached as JSON under the drawer's page id plus "_treeNodes", and the plugin
        // has to find the nodes there.
        drawer.getPageCache().put(drawer.getPageId() + "_treeNodes", SerializationUtils.toJsonString(root));

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BILL);
        parameter.setPkId(bill.getPkValue());
        // This custom parameter is the only link from the bill view to the drawer page.
        parameter.setCustomParam("contentview_pageid", drawer.getPageId());
        BillView view = new BillView(parameter);
        EntryGrid grid = new EntryGrid("billentry");
        view.addControl(grid);
        ChangeContentPlugin plugin = new ChangeContentPlugin();
        plugin.setView(view);
        // Listeners are registered before bindData and cellClick so the plugin receives both
        // events.
        plugin.registerListener(new EventObject(view));

        List<RowDataEntity> rows = new ArrayList<>();
        rows.add(new RowDataEntity(0, view.getModel().getEntryEntity("billentry").get(0)));
        grid.bindData(rows);
        CellStyle style = grid.getCellStyles().get(0);
        assertEquals(1, grid.getCellStyles().size());
        assertEquals("qty", style.getFieldKey());
        assertEquals(0, style.getRow());
        // Changed cells get the background #ffebd2, the same colour ReviseFormPluginTest expects
        // on a revisable field.
        assertEquals("#ffebd2", style.getBackColor());

        grid.cellClick(0, "qty");
        assertEquals(row.getPkValue() + "qty", tree.getFocusNode().getId());
        assertEquals(row.getPkValue() + "qty", tree.getExpanded().get(0));
        // The click's updates are sent to the drawer page, not to the bill view.
        assertSame(drawer, view.getFormActionsSent().get(0));
    }
}
