/*
 * Tests the change-content operation on a purchase order. The file also holds two helpers shared
 * with the change-bill test. billView builds a bill view and binds the operation to it.
 * assertNothingToShow rebinds the operation to check two refusals: a list view, and a bill with no
 * change log. The main test expects a bill with a change log to open the change-content drawer,
 * and a second invoke while the drawer's view exists to show no further form.
 */
package kd.bos.ext.scmc.changemodel.operation;

import static kd.bos.ext.scmc.changemodel.ChangeModelHost.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.ext.scmc.changemodel.ChangeModelHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ChangeContentOpTest {

    /** A bill view of the bill (an entity and a pk) with the operation on it. */
    static BillView billView(String entity, Object pk, FormOperate op) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pk);
        BillView view = new BillView(parameter);
        // Binds the operation to this view and entity so a later invoke runs on them. The same
        // operation can be rebound, as assertNothingToShow does.
        op.setView(view);
        op.setEntityId(entity);
        return view;
    }

    /** Not on a list; a bill without change log shows nothing. */
    static void assertNothingToShow(FormOperate op, Object pkWithoutLog, String entity) {
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bos_list");
        ListView list = new ListView(listParameter);
        // Invoked on a list, the operation must fail with a tip saying lists do not support it.
        op.setView(list);
        assertFalse(op.invoke().isSuccess());
        assertEquals("列表不支持“更正内容”操作。", list.getNotifications("tip").get(0));

        // A bill without a change log also fails with a tip, and no form may be opened.
        BillView view = billView(entity, pkWithoutLog, op);
        assertFalse(op.invoke().isSuccess());
        assertEquals("暂时没有可以进行展示的变更内容。", view.getNotifications("tip").get(0));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void itOpensTheChangeContentDrawerOnceForABillWithChangeLog() {
        ChangeModelHost.reset();
        ChangeModelHost.saveChangeModel("remark");
        Object pk = ChangeModelHost.saveBill("PO-1", "C", 2).getPkValue();
        // The changed-field text splits on slashes, so /0/remark gives an empty entry key, row 0
        // and field remark.
        ChangeModelHost.saveLog(pk, 2, "C", "/0/remark");
        ChangeContentOp op = new ChangeContentOp();
        BillView view = billView(BILL, pk, op);

        assertTrue(op.invoke().isSuccess());
        FormShowParameter drawer = view.getShownForms().get(0);
        assertEquals("msbd_changecontent", drawer.getFormId());
        assertEquals(ShowType.PageDrawer, drawer.getOpenStyle().getShowType());
        // The drawer gets the bill's page id, and the bill's show parameter records the drawer's
        // page id under contentview_pageid.
        assertEquals(view.getPageId(), drawer.getCustomParam("parentPageId"));
        assertEquals(drawer.getPageId(), view.getFormShowParameter().getCustomParam("contentview_pageid"));
        // The bill view is also expected to carry the ChangeContentPlugin among its custom
        // plugins.
        assertTrue(view.getFormShowParameter().getCustPlugins()
                .contains("kd.bos.ext.scmc.changemodel.plugin.ChangeContentPlugin"));

        // Builds a view from the drawer's show parameter. The test then expects the second invoke
        // to succeed with still only one shown form.
        new FormView(drawer);
        assertTrue(op.invoke().isSuccess());
        assertEquals(1, view.getShownForms().size());

        // A second stored bill with no log stands for the case with nothing to show.
        assertNothingToShow(new ChangeContentOp(), ChangeModelHost.saveBill("PO-2", "C", 1).getPkValue(), BILL);
    }
}
