/*
 * After the "queryreceipt" operation, collects the primary keys of the selected list rows or of
 * the open bill. It asks the bei service for the receipt ids linked to each key and previews them.
 * afterDoOperation gathers keys and receipt ids, showReceipt asks for one preview URL covering all
 * ids, and openForm shows that URL. It either opens the URL directly or opens it in a
 * print-preview tab of the parent view.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 电子回单联查插件
 */

public class ElecReceiptQueryPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(ElecReceiptQueryPlugin.class);
    private final static String RECEIPT = "queryreceipt";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (RECEIPT.equals(operateKey)) {
            List<Long> pkList = new ArrayList<>(10);
            String billFormId;
            if (getView() instanceof IListView) {
                // Rows come from the "billlistap" control and each key is cast to Long, so a
                // non-Long key throws ClassCastException. The form id comes from the list model's
                // entity.
                BillList list = getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                for (ListSelectedRow row : selectedRows) {
                    pkList.add((Long) row.getPrimaryKeyValue());
                }
                billFormId = list.getListModel().getEntityId();
            } else {
                pkList.add((Long) getModel().getDataEntity().getPkValue());
                billFormId = getView().getEntityId();
            }

            logger.info(billFormId + pkList + "调用bei联查电子回单微服务");
            // The keys are sent as a set, so duplicates collapse. A null result ends the handler
            // without any message.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt",
                    "getReceiptIdByIds", new Object[]{billFormId, new HashSet<>(pkList)});
            if (result != null) {
                Map<Long, Set<Long>> receiptMap = (Map<Long, Set<Long>>) result;
                List<Object> receiptIds = new ArrayList<>(receiptMap.size());
                // This walks pkList rather than the map, so receipts keep the order of the bill
                // keys. For example, keys [1, 2] with the map {1: {10, 11}} give receipts [10, 11]
                // and a warning for bill 2.
                for (Long id : pkList) {
                    if (receiptMap.containsKey(id) && !receiptMap.get(id).isEmpty()) {
                        receiptIds.addAll(receiptMap.get(id));
                    } else {
                        logger.warn("单据" + id + "暂无对应的电子回单记录");
                    }
                }
                // The tip appears only when no bill has any receipt; bills missing receipts in a
                // mixed selection are only logged.
                if (receiptIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "ElecReceiptQueryPlugin_0", "bos-ext-tmc", new Object[0]));
                    return;
                }
                logger.info("查询到" + receiptIds.size() + "条电子回单" + receiptIds);
                showReceipt(receiptIds);
            }
        }
    }


    /**
     * @Description 回单路径返回并展示
     * @Param [receiptIds]
     * @Return void
     */
    private void showReceipt(List<Object> receiptIds) {
        logger.info("调用bei获取电子回单预览链接微服务");
        // The page id is sent with all receipt ids as one array, and the service's single result
        // is used as the preview URL. A null result shows nothing.
        Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt",
                "getReceiptPdfUrl", new Object[]{getView().getPageId(), receiptIds.toArray()});
        if (result != null) {
            String url = result.toString();
            openForm(getView(), url);
        }

    }


    /**
     * @Description 打开页面
     * @Param [view, pdfUrl]
     * @Return void
     */
    private void openForm(IFormView view, String pdfUrl) {
        IFormView mainView = view.getMainView();
        // Without a main view the URL is opened directly. Otherwise bos_printpreview opens as a
        // new main tab from the parent view, with the URL under "src", and the action is then sent
        // to the parent view.
        if (mainView == null) {
            view.openUrl(pdfUrl);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_printpreview");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("src", pdfUrl);
            formShowParameter.setCaption(ResManager.loadKDString("联查回单", "ElecReceiptQueryPlugin_1", "bos-ext-tmc", new Object[0]));
            view.getParentView().showForm(formShowParameter);
            view.sendFormAction(view.getParentView());
        }
    }

}
