/*
 * Tests the row-split operation on an other-out bill. The setup builds a view with two rows and
 * one link row on the first, selects row 0 in the grid, and configures the operation for the entry
 * billentry. Each test calls invoke, which should show the split settings form. It then passes
 * closedCallBack the map that split builds, as if the form had closed, and checks the resulting
 * rows, links, quantities and refusals. ShareQtyPlugin is the plug-in class named in that map, and
 * the operation calls it to set the quantity fields.
 */
package kd.bos.ext.scmc.operation.entryrowop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

class EntryRowOpTest {

    /** A split plug-in as a bill configures it: the source row's quantity is shared out over all the rows. */
    public static class ShareQtyPlugin implements IEntryRowOpFormPlugin {
        @Override
        public void calQtyTypeFields(EntryRowOpArgs args) {
            DynamicObjectCollection rows = args.getView().getModel().getEntryEntity(args.getEntryKey());
            BigDecimal each = rows.get(args.getSrcRowIndex()).getBigDecimal("qty")
                    .divide(BigDecimal.valueOf(args.getNewRowIndex().size() + 1));
            rows.get(args.getSrcRowIndex()).set("qty", each);
            for (int row : args.getNewRowIndex()) {
                rows.get(row).set("qty", each);
            }
        }
    }

    /**
     * The bill's form; the tests read its model, shown forms, notifications and custom params.
     */
    private FormView view;

    /**
     * The entry grid whose selected rows tell the operation which row to split.
     */
    private EntryGrid grid;

    /**
     * The operation under test, initialised and bound to the view before each test.
     */
    private EntryRowOp op;

    @BeforeEach
    void openTheBill() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("im_otheroutbill");
        view = new FormView(parameter);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
        for (String material : new String[]{"M-1", "M-2"}) {
            DynamicObject row = rows.addNew();
            row.set("material", BusinessDataServiceHelper.newDynamicObject("bd_material"));
            row.getDynamicObject("material").set("number", material);
            row.set("qty", new BigDecimal("9"));
            row.set("remark", material);
        }
        DynamicObject link = rows.get(0).getDynamicObjectCollection("billentry_lk").addNew();
        link.set("billentry_lk_sbillid", 70L);
        link.set("billentry_lk_sid", 71L);
        grid = new EntryGrid("billentry");
        grid.selectRows(0);
        view.addControl(grid);
        op = new EntryRowOp();
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("type", "entryrowsplitop");
        // The operation parameter is nested twice: a map under "parameter" whose "parameter" value
        // is a JSON string naming the entry.
        opMeta.put("parameter", Collections.singletonMap("parameter", "{\"entrykey\":\"billentry\"}"));
        op.initialize(opMeta);
        op.setView(view);
        op.setEntityId("im_otheroutbill");
    }

    /**
     * Builds the data the settings form returns on close: the total row count, which includes the
     * source row, createtype "1", the field settings and the plug-in class name, which may be
     * null.
     */
    private static Map<String, Object> split(int rowCount, String plugin) {
        JSONArray fields = new JSONArray();
        // Each pair is a field key and its splitrow flag: material is copied to the new rows and
        // remark is not.
        for (String[] field : new String[][]{{"billentry.material", "true"}, {"billentry.remark", "false"}}) {
            JSONObject setting = new JSONObject();
            setting.put("currentmetadatakey", field[0]);
            setting.put("splitrow", Boolean.valueOf(field[1]));
            fields.add(setting);
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("entrykey", "billentry");
        returnData.put("material", "material");
        returnData.put("rowcount", rowCount);
        returnData.put("createtype", "1");
        returnData.put("fielddata", fields);
        returnData.put("pluginname", plugin);
        return returnData;
    }

    @Test
    void theSelectedRowIsSplitAfterItselfWithItsLinksAndThePluginSharesTheQuantity() {
        // Registers billentry_lk as the link entry of billentry, so the split can carry the link
        // rows over to the new rows.
        LinkSetElement linkSet = new LinkSetElement();
        linkSet.getItems().add(new LinkSetItemElement("billentry", "billentry_lk"));
        ConvertMetaServiceHelper.setLinkSet("im_otheroutbill", linkSet);

        op.invoke();
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("scmc_entryrowopparam", shown.getFormId());
        assertEquals("拆分行设置", shown.getCaption());
        assertEquals("entryrowsplit_callback", shown.getCloseCallBack().getActionId());
        // The callback's action id must match the one set on the shown form, or the split data
        // would not be applied.
        op.closedCallBack(new ClosedCallBackEvent(view, "entryrowsplit_callback", split(3, ShareQtyPlugin.class.getName())));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
        // Two original rows plus two new ones: rowcount 3 counts the selected row, so two copies
        // are inserted.
        assertEquals(4, rows.size());
        // The copies sit directly after row 0. Each has material M-1, qty 3 (9 shared over 3 rows)
        // and the link to source entry 71.
        for (int i = 0; i < 3; i++) {
            assertEquals("M-1", rows.get(i).getDynamicObject("material").getString("number"));
            assertEquals(new BigDecimal("3"), rows.get(i).getBigDecimal("qty"));
            assertEquals(71L, rows.get(i).getDynamicObjectCollection("billentry_lk").get(0).get("billentry_lk_sid"));
        }
        // Remark has splitrow false, so the copy leaves it empty.
        assertNull(rows.get(1).get("remark"));
        // The original second row is pushed down to index 3.
        assertEquals("M-2", rows.get(3).getString("remark"));
        assertEquals(Boolean.TRUE, view.getFormShowParameter().getCustomParam("entryRowOp"));
    }

    @Test
    void aRowMustBeSelectedAndHaveAMaterialAndThePluginMustBeOne() {
        // With no row selected, invoke gives a tip and opens no form.
        grid.selectRows();
        op.invoke();
        assertEquals("请选择一行数据。", view.getNotifications("tip").get(0));
        assertTrue(view.getShownForms().isEmpty());

        // Row 1 is selected and has no material, so the callback refuses it with a second tip.
        grid.selectRows(1);
        view.getModel().getEntryEntity("billentry").get(1).set("material", null);
        op.closedCallBack(new ClosedCallBackEvent(view, "entryrowsplit_callback", split(2, null)));
        assertEquals("选择的分录没有物料信息，不允许操作行。", view.getNotifications("tip").get(1));

        grid.selectRows(0);
        // An unknown plug-in class ends the callback with a KDBizException whose message names the
        // class and the interface.
        KDBizException e = assertThrows(KDBizException.class, () -> op.closedCallBack(
                new ClosedCallBackEvent(view, "entryrowsplit_callback", split(2, "kd.isv.NoSuchPlugin"))));
        assertEquals("插件【kd.isv.NoSuchPlugin】不存在或者该插件没有实现接口【" + IEntryRowOpFormPlugin.class.getName() + "】",
                e.getMessage());
        // Row 1 now has material M-1 and row 0 keeps its remark. So when the plug-in lookup
        // throws, the copied row has already been inserted after row 0.
        assertEquals(Arrays.asList("M-1", "M-1"), Arrays.asList(
                view.getModel().getEntryEntity("billentry").get(0).getString("remark"),
                view.getModel().getEntryEntity("billentry").get(1).getDynamicObject("material").getString("number")));
    }
}
