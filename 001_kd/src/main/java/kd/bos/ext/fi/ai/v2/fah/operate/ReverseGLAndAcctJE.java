/*
 * Reverses events and their accounting entries for the selected bills by handing the work to the
 * modal form fah_build_xla_gl_tip. For ai_event, beforeInvokeOperation requires a non-empty
 * selection from a single new-style model, and it swaps the entity id for that model's bill type.
 * It then opens the modal with serialized ids and the page id, and always returns false.
 * closedCallBack reads the JSON map the modal returns, shows success, the operation result or an
 * error on the originating page, and refreshes that page except in the error-only case.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

public class ReverseGLAndAcctJE extends DefaultEntityOperate implements  ICloseCallBack {

    private static final Log logger = LogFactory.getLog(ReverseGLAndAcctJE.class);
    /**
     * Returned by getBatchSize, so the selection is processed 1000 records at a time.
     */
    private static final int batch = 1000;

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }

        Set<Long> selectedBillIds = getSelectedBillIds();
        // Defaults to this operation's entity. It is replaced only for ai_event selections.
        String realEntity = this.getEntityId();

        if("ai_event".equals(this.getEntityId())){
            //外部数据必须先选择数据
            if(selectedBillIds.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("请先选择数据，外部数据仅支持列表选择单据冲销事件及会计分录。", "ReverseGLAndAcctJE_1", "bos-ext-fi", new Object[0]));
                return false;
            }
            //根据事件按模型类型分组
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
            // The key "ai_event" marks events from the old model, which are rejected.
            if (billTypeGroups.containsKey("ai_event")){
                getView().showTipNotification(ResManager.loadKDString("不支持旧模型外部数据冲销事件及会计分录。", "ReverseGLAndAcctJE_2", "bos-ext-fi", new Object[0]));
                return false;
            }
            //仅支持同一模型的数据
            if(billTypeGroups.size() > 1 ){
                getView().showTipNotification(ResManager.loadKDString("不支持多选模型外部数据冲销事件及会计分录。", "ReverseGLAndAcctJE_3", "bos-ext-fi", new Object[0]));
                return false;
            }else{
                //事件存在多个模型时，因为上面判断直接返回了，所以只要一个模型，获取其数据类型
                for (String billType : billTypeGroups.keySet()) {
                    realEntity = billType;
                }
            }
        }
        // Always returns false, so the operation itself stops here and the modal form carries out
        // the reversal.
        return invokeReverseGlAndAcctJETask(selectedBillIds,realEntity);
    }

    public String getConfirmMessage() {
        // Uses the Delete confirmation type for the reversal prompt.
        setConfirmTypes(ConfirmTypes.Delete);
        return ResManager.loadKDString("确定要冲销事件及会计分录吗？", "ReverseGLAndAcctJE_4", "bos-ext-fi", new Object[0]);
    }

    protected int getBatchSize() {
        return batch;
    }

    //冲销事件及会计分录
    private boolean invokeReverseGlAndAcctJETask(Set<Long> selectedBillIds,String billType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fah_build_xla_gl_tip");
        param.setCaption(ResManager.loadKDString("冲销事件及会计分录","ReverseGLAndAcctJE_5","bos-ext-fi"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        //使用自定义序列化方式
        param.getCustomParams().put("ids", FahSerializeHelper.getInstance().toJSONString(selectedBillIds));
        param.getCustomParams().put("entityId", billType);
        param.getCustomParams().put("pageId", getView().getPageId());
        //存储操作标识
        param.getCustomParams().put("operateKey", getOperateKey());
        //标记为冲销操作
        param.getCustomParams().put("isReverse", "true");
        // The close callback goes to this class with action id "fah_reverse_glandacct", which
        // closedCallBack checks for.
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_reverse_glandacct"));
        this.getView().showForm(param);
        return false;
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        logger.info("reverseGlAndAcctJE_closedCallBack,ActionId:{}, returnData: {}",evt.getActionId(),returnData);
        if ("fah_reverse_glandacct".equals(evt.getActionId())) {
            String data = (String) evt.getReturnData();
            // An empty or null return, such as when the modal is cancelled, leaves the page
            // unchanged.
            if(StringUtils.isEmpty(data)){
                return ;
            }
            Map<String,String> map = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
            if(null!=map) {
                String error = map.get("error");
                String result = map.get("operationResult");
                // Notifications and refreshes target the view for the returned pageId, not the
                // current one.
                IFormView view = SessionManager.getCurrent().getView(map.get("pageId"));
                if (null != result) { // 有输出结果。
                    // 将结果反序列化。
                    OperationResult opResult = (OperationResult) DataEntitySerializer.
                            deSerializerFromString(result, OrmUtils.getDataEntityType(OperationResult.class));
                    // Success shows a notification for 15000 ms and a refresh. Failure shows the
                    // full operation result and also refreshes.
                    if (opResult.isSuccess()) {
                        view.showSuccessNotification(ResManager.loadKDString("冲销事件及会计分录成功。","ReverseGLAndAcctJE_6","bos-ext-fi"),15000);
                        refreshData(view);
                    } else {
                        view.showOperationResult(opResult, ResManager.loadKDString("冲销事件及会计分录","ReverseGLAndAcctJE_7","bos-ext-fi"));
                        refreshData(view);
                    }
                }else if (StringUtils.isNotBlank(error)) {//未输出结果，有错误信息
                    view.showTipNotification(error);
                }else{
                    view.showSuccessNotification(ResManager.loadKDString("冲销事件及会计分录成功。","ReverseGLAndAcctJE_6","bos-ext-fi"));
                    refreshData(view);
                }
            }
        }
    }

    /**
     *刷新列表或单据
     */
    private void refreshData(IFormView view){
        // A list refreshes and keeps its selection. Any other view runs its "refresh" operation.
        if (view instanceof IListView) {
            ((IListView) view).refreshWithSelected();
        } else {//刷新单据
            view.invokeOperation("refresh");
        }
    }

    /**
     * Keeps only Long primary keys, without duplicates. Other view types give an empty set, which
     * ai_event then rejects.
     */
    protected Set<Long> getSelectedBillIds() {
        Set<Long> billIds = new HashSet();
        if (getView() instanceof IListView) {
            IListView listView = (IListView) getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getPrimaryKeyValue() instanceof Long) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (getView() instanceof IBillView) {
            IBillView billView = (IBillView) getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if (billModel.getPKValue() instanceof Long) {
                Long billId = (Long) billModel.getPKValue();
                billIds.add(billId);
            }
        }
        return billIds;
    }
}
