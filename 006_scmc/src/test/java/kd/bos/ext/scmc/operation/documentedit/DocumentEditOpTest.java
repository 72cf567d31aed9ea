/*
 * Checks DocumentEditOp on a purchase contract. For a saved bill, it dispatches to the contract
 * document service. With one document, it opens the form mscon_document by URL and caches its
 * parameters under "params". With several, it shows the list form the service names, and when that
 * list closes with a choice, it opens the chosen file only if the attachment file service holds
 * it. A list view or an unsaved bill is refused before any dispatch.
 */
package kd.bos.ext.scmc.operation.documentedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DocumentEditOpTest {

    /** The contract cloud's document service: the bill's documents, in a list when there are several. */
    public static class DocumentEditService4Bos {
        /**
         * The documents the service answers for any bill, fixed when the test registers it.
         */
        final List<Map<String, Object>> files;

        DocumentEditService4Bos(List<Map<String, Object>> files) {
            this.files = files;
        }

        public Map<Object, Object> beforeOpenDocumentList(Map<String, Object> param) {
            Map<Object, Object> response = new HashMap<>();
            response.put("fileList", files);
            // Asks for a list form only when there are two or more files.
            response.put("isShowListForm", files.size() > 1);
            response.put("documentListFormId", "mscon_documentlist");
            return response;
        }
    }

    /**
     * A document as the service returns it: a single-entry map holding its url.
     */
    private static Map<String, Object> file(String url) {
        return Collections.singletonMap("url", url);
    }

    private DocumentEditOp op;

    @BeforeEach
    void createTheOperation() {
        DispatchServiceHelper.reset();
        op = new DocumentEditOp();
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("key", "docedit");
        // The edit form setting is empty, so the operation falls back to mscon_document.
        opMeta.put("parameter", Collections.singletonMap("parameter", "{\"settingparam\":{\"editform\":\"\"}}"));
        op.initialize(opMeta);
        op.setEntityId("conm_purcontract");
    }

    /**
     * Saves a new contract and opens it in a bill view by its primary key, so the operation sees a
     * saved bill.
     */
    private BillView savedBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("conm_purcontract");
        parameter.setPkId(bill.getPkValue());
        BillView view = new BillView(parameter);
        op.setView(view);
        return view;
    }

    @Test
    void oneDocumentOpensInTheDefaultEditForm() {
        DispatchServiceHelper.registerService("mpscmm", "mscon", "DocumentEditService4Bos",
                new DocumentEditService4Bos(Collections.singletonList(file("/doc/a.docx"))));
        BillView view = savedBill();

        op.invoke();

        String url = view.getOpenedUrls().get(0);
        // 13 is the length of "customParams=", so the URL must end with the mscon_document form
        // path followed by whatever text the custom parameters hold.
        assertTrue(url.endsWith("#/dform?formId=mscon_document&customParams=" + url.substring(url.indexOf("customParams=") + 13)));
        // The single document's url is cached under openDocument in the page cache entry "params".
        assertTrue(view.getPageCache().get("params").contains("\"openDocument\":{\"url\":\"/doc/a.docx\"}"));
    }

    @Test
    void severalDocumentsAreListedAndTheChosenOneOpensWhenItExists() {
        DispatchServiceHelper.registerService("mpscmm", "mscon", "DocumentEditService4Bos",
                new DocumentEditService4Bos(Arrays.asList(file("/doc/a.docx"), file("/doc/b.docx"))));
        BillView view = savedBill();

        op.invoke();

        FormShowParameter list = view.getShownForms().get(0);
        assertEquals("mscon_documentlist", list.getFormId());
        // The list form receives both files under its "list" parameter.
        assertEquals(2, ((List<?>) list.getCustomParam("list")).size());
        // The choice returns under the action id selectOpenFileUrl; since nothing has been
        // uploaded yet, the operation shows a tip instead of opening the file.
        op.closedCallBack(new ClosedCallBackEvent(view, "selectOpenFileUrl", file("/doc/b.docx")));
        assertEquals("文件不存在。", view.getNotifications("tip").get(0));
        // Uploading the file makes the same choice succeed.
        FileServiceFactory.getAttachmentFileService().upload("/doc/b.docx", new byte[]{1});
        op.closedCallBack(new ClosedCallBackEvent(view, "selectOpenFileUrl", file("/doc/b.docx")));
        // One opened URL means only the second callback opened the file.
        assertEquals(1, view.getOpenedUrls().size());
    }

    @Test
    void aListOrANewBillIsRefused() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("conm_purcontract");
        op.setView(new ListView(parameter));
        // A list view is refused with an unsuccessful result.
        OperationResult result = op.invoke();
        assertFalse(result.isSuccess());
        assertEquals("不支持列表操作。", result.getMessage());

        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("conm_purcontract");
        op.setView(new BillView(bill));
        // A bill view without a primary key counts as unsaved and is refused.
        assertEquals("请先保存单据。", op.invoke().getMessage());
        // Neither refusal dispatched to the document service.
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }
}
