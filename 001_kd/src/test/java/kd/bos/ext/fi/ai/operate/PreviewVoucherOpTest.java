/*
 * Tests the client preview-voucher operation on a list with two selected bills. It covers bills
 * that already have a tracked voucher, a mix of tracked and untracked bills, a bill type without
 * voucher configuration, and the server preview path. The server path dispatches to a stub
 * template service and reads the preview result from the gl app cache.
 */
package kd.bos.ext.fi.ai.operate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PreviewVoucherOpTest {

    /** The voucher templates of the ai cloud: one summarizing template for any bill. */
    public static class TemplateService {
        public Map<Object, List<Object>> getSelectSource(String billType, Set<Long> billIds, boolean all) {
            Map<Object, List<Object>> templates = new HashMap<>();
            // The list is wrapped in an ArrayList, so a caller that changes it does not hit an
            // immutable singleton list.
            templates.put("AllTempIDS", new ArrayList<>(Collections.singletonList(7L)));
            return templates;
        }

        public Boolean getIsSineleTem(List<Object> templateIds) {
            return false;
        }
    }

    private long first;

    private long second;

    private ListView view;

    @BeforeEach
    void host() {
        DapTestHost.reset();
        first = DapTestHost.saveBill("AR-001");
        second = DapTestHost.saveBill("AR-002");
        view = DapTestHost.listView(first, second);
        // The audit operation is registered only when the cache holds no operations for BILL, so
        // repeated setups do not add it again.
        if (EntityMetadataCache.getDataEntityOperate(DapTestHost.BILL) == null) {
            Map<String, Object> audit = new HashMap<>();
            audit.put("key", "audit");
            audit.put("type", "audit");
            EntityMetadataCache.registerDataEntityOperate(DapTestHost.BILL, audit);
        }
    }

    /**
     * Saves an ai_dapconfig row that turns on voucher generation for BILL without template
     * selection; tests that skip this step see the bill type as not configured.
     */
    private void configure() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("ai_dapconfig");
        config.set("billentity", DapTestHost.BILL);
        config.set("isdap", true);
        config.set("isselecttemp", false);
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    private boolean invoke() {
        return DapTestHost.operate(new PreviewVoucherOp(), view, "previewvoucher").invoke().isSuccess();
    }

    @Test
    void billsWithTheirVoucherAskToOpenIt() {
        configure();
        // Both bills point to the same voucher 9001.
        DapTestHost.track(first, 9001L);
        DapTestHost.track(second, 9001L);
        PreviewVoucherOp op = DapTestHost.operate(new PreviewVoucherOp(), view, "previewvoucher");

        // The operation is expected to stop with a confirm message and without calling any server
        // operation.
        assertFalse(op.invoke().isSuccess());

        assertEquals("已生成总账凭证！是否联查？", view.getNotifications("confirm").get(0));
        assertTrue(OperationServiceHelper.getCalls().isEmpty());
        // Answering Yes on the same operation instance is expected to open voucher 9001 as a bill
        // form.
        op.confirmCallBack(new MessageBoxClosedEvent(view, "previewvoucher", MessageBoxResult.Yes));
        assertEquals(9001L, ((BillShowParameter) DapTestHost.lastShown(view)).getPkId());
    }

    @Test
    void billsWithAndWithoutVoucherAreRefused() {
        configure();
        // Only the first bill has a voucher, so the selection mixes generated and new bills and is
        // refused with a tip.
        DapTestHost.track(first, 9001L);

        assertFalse(invoke());

        assertTrue(view.getNotifications("tip").get(0).startsWith("所选单据存在已生成凭证和未生成凭证单据"));
    }

    @Test
    void aBillTypeNotInTheVoucherConfigurationIsRefused() {
        // Without configure, the bill type has no voucher configuration and the operation is
        // refused with a tip.
        assertFalse(invoke());

        assertEquals("请先对该单据开启参与生成凭证。", view.getNotifications("tip").get(0));
    }

    @Test
    void newBillsArePreviewedThroughTheServerOperation() {
        configure();
        DispatchServiceHelper.registerService("fi", "ai", "SelectTemplteService", new TemplateService());
        // The cache key joins accSys_, the view's page id and _perviewvoucher; the JSON stored
        // there is what the preview form is expected to receive.
        AppCache.get("gl").put("accSys_" + view.getPageId() + "_perviewvoucher", "{\"entries\":2}");

        assertTrue(invoke());

        // The server operation is expected once, with both selected ids in order and the page id
        // in the previewpageid option variable.
        OperationServiceHelper.OperateCall call = OperationServiceHelper.getCalls().get(0);
        assertEquals("previewvoucher", call.operationKey);
        assertArrayEquals(new Object[] {first, second}, call.ids);
        assertEquals(view.getPageId(), call.option.getVariableValue("previewpageid"));
        FormShowParameter shown = DapTestHost.lastShown(view);
        assertEquals("ai_previewvoucher", shown.getFormId());
        assertEquals("{\"entries\":2}", shown.getCustomParam("voucher"));
    }
}
