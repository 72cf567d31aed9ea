/*
 * Checks the list operation that reverses events and accounting entries. The operation asks for
 * confirmation with a delete-type prompt. On invoke it opens fah_build_xla_gl_tip with isReverse,
 * the entity id and the selected ids as JSON, and reports no success itself. The test then feeds
 * its closedCallBack three JSON returns from fah_reverse_glandacct. A successful serialized result
 * gives a success tip and one refresh. A failed result is shown as an operation result with its
 * message. An error field without a result is shown as a tip.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;

class ReverseGLAndAcctJETest {

    @Test
    void theReversalRunsInItsTipFormAndItsResultIsShown() {
        DapTestHost.reset();
        long first = DapTestHost.saveBill("AR-001");
        long second = DapTestHost.saveBill("AR-002");
        ListView view = DapTestHost.listView(first, second);
        ReverseGLAndAcctJE operate = DapTestHost.operate(new ReverseGLAndAcctJE(), view, "reverseglandacctje");

        assertEquals("确定要冲销事件及会计分录吗？", operate.getConfirmMessage());
        assertEquals(ConfirmTypes.Delete, operate.getConfirmTypes());
        assertFalse(operate.invoke().isSuccess());

        FormShowParameter shown = DapTestHost.lastShown(view);
        assertEquals("fah_build_xla_gl_tip", shown.getFormId());
        assertEquals("true", shown.getCustomParam("isReverse"));
        assertEquals(DapTestHost.BILL, shown.getCustomParam("entityId"));
        // The ids are compared as sets, because their order in the JSON array is not checked.
        assertEquals(new HashSet<>(Arrays.asList(first, second)),
                new HashSet<>(JSON.parseArray(shown.getCustomParam("ids"), Long.class)));

        OperationResult done = new OperationResult();
        done.setSuccess(true);
        Map<String, String> returned = new HashMap<>();
        returned.put("pageId", view.getPageId());
        // The result travels as text produced by DataEntitySerializer, and the callback reads it
        // back from that text.
        returned.put("operationResult", DataEntitySerializer.serializerToString(done, new DataEntitySerializerOption()));
        // The callback receives a JSON string, not a map, and pageId in it points back to the
        // list.
        operate.closedCallBack(new ClosedCallBackEvent(this, "fah_reverse_glandacct", JSON.toJSONString(returned)));
        assertEquals("冲销事件及会计分录成功。", view.getNotifications("success").get(0));
        // A successful reversal refreshes the list once.
        assertEquals(1, view.getRefreshed());

        // The same result object is reused; only its success flag and message change before it is
        // serialized again.
        done.setSuccess(false);
        done.setMessage("期间已关闭");
        returned.put("operationResult", DataEntitySerializer.serializerToString(done, new DataEntitySerializerOption()));
        operate.closedCallBack(new ClosedCallBackEvent(this, "fah_reverse_glandacct", JSON.toJSONString(returned)));
        assertEquals("期间已关闭", view.getShownOperationResult().getMessage());

        // Without operationResult, the error text decides the outcome and is shown as a tip.
        returned.remove("operationResult");
        returned.put("error", "engine down");
        operate.closedCallBack(new ClosedCallBackEvent(this, "fah_reverse_glandacct", JSON.toJSONString(returned)));
        assertEquals("engine down", view.getNotifications("tip").get(0));
    }
}
