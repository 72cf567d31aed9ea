/*
 * Previews subledger (accounting journal) entries for the selected bills or the open bill, and
 * lets the user open the linked voucher when entries already exist. beforeInvokeOperation checks
 * the selection and stores the entity id in the page cache, and getOption passes the page id to
 * the operation. afterInvokeOperation hands the result to doDisposeResult. On success, that method
 * opens the cached preview. On the "already generated" failure, it asks for confirmation, and
 * confirmCallBack then opens the voucher found through the tracker. closedCallBack reruns the
 * preview with a template the user picked and sends its result down the same path.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PreviewAcctJE extends DefaultEntityOperate implements IConfirmCallBack,ICloseCallBack {

    private static String entityName;
    /**
     * Returns the largest int as the batch size, so the selection is not split into batches by
     * count.
     */
    protected int getBatchSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        if (getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) getView().getModel();
            // A null primary key becomes "", so the blank-or-"0" test below treats an unsaved bill
            // the same as a missing key.
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                // The "save first" tip is joined to the form caption, and the operation stops
                // before anything runs.
                getView().showTipNotification(ResManager.loadKDString("请先保存", "", "bos-ext-fi", new Object[0]) + getView().getFormShowParameter().getCaption());
                return false;
            }
        }
        Set<Long> billIds = getSelectedBillIds();
        List<QFilter> qFilters= new ArrayList <>(2);
        Map<String, List<Long>> billTypeGroup = new HashMap<>(1);
        // Only the ai_event entity needs grouping by bill type, because its rows can belong to
        // different models.
        boolean isAiEvent = "ai_event".equals(getEntityId());
        if(isAiEvent){
            Set<Long> selectedBillIds = getSelectedBillIds();
            billTypeGroup.putAll(ExtDataQueryHelper.groupByBillType(selectedBillIds));
            // Grouping ids that span two or more bill types gives more than one key, and mixed
            // models are rejected.
            if(billTypeGroup.size() > 1 ){
                getView().showTipNotification(ResManager.loadKDString("不支持多选不同模型下的外部数据预览子分类账。", "", "bos-ext-fi", new Object[0]));
                return false;
            }
            String billType = billTypeGroup.keySet().iterator().next();
            if("ai_event".equals(billType)){
                DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass.id", new QFilter[]{new QFilter("id","=",billIds.iterator().next())});
                qFilters.add(new QFilter("eventclass.id", "=", event.getLong("eventclass.id")));
                qFilters.add(new QFilter("billentity", "=", "ai_eventclass"));
            }else{
                qFilters.add(new QFilter("billentity", "=", billType));
            }
        }else{
            qFilters.add(new QFilter("billentity", "=", this.getEntityId()));
        }
        // Stores the entity id under "cacheName" in this page's cache. confirmCallBack reads it
        // back later, through the session view with the same page id, to choose the bill-type
        // filter.
        getView().getPageCache().put("cacheName", this.getEntityId());
        return true;
    }

    private  String getEntityName() {
        return entityName==null?"":entityName;
    }
    @Override
    public OperateOption getOption() {
        OperateOption option = super.getOption();
        // The page id travels as "previewpageid". showPreVoucher later reads app-cache entries
        // whose keys contain a page id.
        option.setVariableValue("previewpageid", getView().getPageId());
        return option;
    }

    /**
     * Must match the operation's failure message exactly, because doDisposeResult compares against
     * it to spot bills whose entries already exist.
     */
    private  static String getString() {
        return ResManager.loadKDString("单据在已生成子分类账。", "", "bos-ext-fi", new Object[0]);
    }
    private  static String getShowInfo() {
        return ResManager.loadKDString("已生成子分类账。", "", "bos-ext-fi", new Object[0]);
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        // Routes the result through the same handling that closedCallBack uses for reruns.
        doDisposeResult(getView(),opResult);
    }


    /**
     * 操作结束后的后续处理，操作成功时显示成功提示
     *
     * @param result 操作结果
     */
    @Override
    protected void afterOperationClose(OperationResult result) {
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        List<IOperateInfo> averrors = result.getAllErrorOrValidateInfo();
        // The success message is skipped when the result has errors and exactly one
        // error-or-validate entry. For example, a successful result with one such entry shows
        // nothing, and one with zero errors shows the message.
        if ( !(errors != null && errors.size() > 0 && averrors != null && averrors.size() == 1) && (result.isSuccess()) ) {
             showSuccessMessage();
        }

    }


    public void confirmCallBack(MessageBoxClosedEvent evt) {
        MessageBoxResult result = evt.getResult();
        // Reads the entity id cached in beforeInvokeOperation. It is null if that step never
        // stored one for this page.
        String billType =  SessionManager.getCurrent().getView(getView().getPageId()).getPageCache().get("cacheName" );
        if (MessageBoxResult.Yes.equals(result)) {
            //查询原始单据的凭证
            long sourcebillId = 0;
            // The source bill is the first selected list row or the open bill's key. If neither is
            // found it stays 0, and no lookup happens.
            if (getView() instanceof IListView) {
                IListView listView = (IListView) getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                if(!selectedRows.isEmpty()){
                    sourcebillId = (long) selectedRows.get(0).getPrimaryKeyValue();
                }
            }else if (getView() instanceof BillView) {
                sourcebillId = (long) getView().getModel().getDataEntity().getPkValue();
            }
            if(sourcebillId != 0){

                List<QFilter> filterList = new ArrayList<>();
                filterList.add(new QFilter("sourcebillid", "=",  sourcebillId));
                // An ai_event id is resolved to its model's real bill type. Only the first group
                // is taken, since one bill yields one type.
                if("ai_event".equals(billType)){
                    Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(Collections.singleton(sourcebillId));
                    if(billTypeGroup.size()>0){
                        //子分类账的操作不支持多选，所以该地方集合取一个值即可
                        billType = billTypeGroup.keySet().iterator().next();
                    }
                }
                // The tracker is matched on source bill id plus the bill-type filter. If no
                // tracker matches, queryOne gives null and nothing opens.
                DapVoucherUtil.addBillTypeFilter(billType, filterList);
                DynamicObject daptrackers = QueryServiceHelper.queryOne("ai_daptracker", "voucherid", filterList.toArray(new QFilter[]{}));
                if (daptrackers != null) {
                    showVoucher(daptrackers);
                }
            }
        }
    }

    /**
     * 主账套联查凭证
     */
    private void showVoucher(DynamicObject daptrackers) {
        // Opens the tracked voucher in a new main tab, in edit or view mode depending on
        // permission and settings.
        long billId = daptrackers.getLong("voucherid");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        showParameter.setFormId("gl_voucher");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The org stays 0 if the voucher query returns no row. With several rows, the last row
        // wins.
        long orgId = 0;
        DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher",
                "org",new QFilter[]{new QFilter("id", "=", billId)},null);
        try {
            for (Row row : ds) {
                orgId = row.getLong("org");
            }
        } finally {
            // The DataSet is closed in finally, so it is released even if reading a row throws.
            if (ds != null) {
                ds.close();
            }
        }

        // The voucher entity comes from the ai BuildVoucherService and is used both as the
        // permission-check entity and in the mode test.
        String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "getVoucherEntity",
                new Object[]{(billId)});
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId,
                "83bfebc8000017ac", entity, "4715a0df000000ac");
        Boolean isbizvoucher = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId);
        // Edit mode needs permission code 1 and either the business-voucher parameter off or an
        // entity other than gl_voucher. For example, permission 1, parameter on and entity
        // gl_voucher gives VIEW.
        if (permission == 1  && (!isbizvoucher || !"gl_voucher".equals(entity))) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        // Marks the form as already authorised, since the status above already reflects the
        // permission check.
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * Collects only Long primary keys, so rows with keys of another type are skipped. The Set
     * drops duplicates, and views that are neither list nor bill give an empty set.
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
    /**
     * Handles only the "selecttmp" action. Its JSON map carries pageId, souandtemp as the template
     * id, sourceid as a JSON set of ids, and entityname.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        if ("selecttmp".equals(key)) {
            String returnData = evt.getReturnData()+"";
            Map<String,String> map = (Map<String,String>) SerializationUtils.fromJsonString(returnData, Map.class);
            if(map!=null) {
                String pageid = map.get("pageId");
                OperateOption create = OperateOption.create();
                create.setVariableValue("tempId", map.get("souandtemp"));
                create.setVariableValue("previewpageid", pageid);
                Set<Object> ids = (Set<Object>) SerializationUtils.fromJsonString(map.get("sourceid"), Set.class);
                String preKey = getPreVoucherKey(map.get("entityname"));
                // Runs the entity's preview operation synchronously with the chosen template and
                // page id, then shows the outcome on the page named in the returned data.
                OperationResult opResult = OperationServiceHelper.executeOperate(preKey, map.get("entityname"), ids.toArray(), create);
                doDisposeResult(SessionManager.getCurrent().getView(pageid),opResult);
            }
        }
    }

    private void showPreVoucher(IFormView view) {
        // All preview data sits in the "gl" app cache under keys of the form
        // "accSys_<pageId>_<name>".
        IAppCache cache=AppCache.get("gl");
        String perviewVoucher = cache.get("accSys_"+view.getPageId()+"_perviewvoucher", String.class);
        String entityName = cache.get("accSys_"+view.getPageId()+"_entityname", String.class);
        String billId = cache.get("accSys_"+view.getPageId()+"_billid", String.class);
        String isevent = cache.get("accSys_"+view.getPageId()+"_isevent", String.class);
        // The subledger form opens only when a preview voucher string was cached. The entity name,
        // event flag, bill id and template id are passed along as custom parameters.
        if(StringUtils.isNotBlank(perviewVoucher)) {
            String tempId = cache.get("accSys_"+view.getPageId()+"_vchtemplateid", String.class);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("fah_subledger");
            form.setCustomParam("voucher", perviewVoucher);
            form.setCustomParam("entityname", entityName);
            form.setCustomParam("isevent", isevent);
            form.setCustomParam("billId",billId);
            form.setCustomParam("tempId", tempId);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            view.showForm(form);
        }

        // Only the voucher entry is removed, and it is removed even when nothing opened. A later
        // call for the same page therefore finds it blank unless it is written again.
        cache.remove("accSys_"+view.getPageId()+"_perviewvoucher");
    }
    /**
     * Defaults to the key "previewvoucher". If several operations have type previewvoucher
     * (ignoring case), the last one's key is used.
     */
    private String getPreVoucherKey(String entityname) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "previewvoucher";
        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("previewvoucher")) {
                genVoucherOptName = (String) opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    private void doDisposeResult(IFormView view, OperationResult opResult) {
        if (!opResult.isSuccess()) {
            String message = opResult.getMessage();
            // This failure means entries already exist. The operation re-targets itself to the
            // given view with key "previewvoucher", so the confirm callback acts on that view.
            if (getString().equals(message)) {
                setOption(OperateOption.create());
                setView(view);
                setOperateKey("previewvoucher");
                // The confirm box is not shown again when the parameter's sourceName is
                // "MessageCallBackType".
                boolean isConfirm = "MessageCallBackType".equals(getParameter().get("sourceName"));
                if (!isConfirm) {
                    view.showConfirm(getShowInfo() + ResManager.loadKDString("是否联查？", "", "bos-ext-fi", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("contentChange1", this));
                }
                // Both error lists are cleared, so this expected failure is not reported as errors
                // after the confirm prompt.
                opResult.getAllErrorOrValidateInfo().clear();
                opResult.getAllErrorInfo().clear();
                return;
            }
            if (!opResult.getAllErrorOrValidateInfo().isEmpty()) {
                // The first error-or-validate message replaces the summary message when there is
                // one.
                message = opResult.getAllErrorOrValidateInfo().get(0).getMessage();
            }
            view.showTipNotification(message);
            opResult.setShowMessage(true);
        } else {
            showPreVoucher(view);
        }
    }
}
