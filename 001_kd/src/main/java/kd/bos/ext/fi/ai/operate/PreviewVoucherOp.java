/*
 * Runs the checks that decide whether the selected bills may have a voucher previewed, and then
 * shows the preview or a message. beforeInvokeOperation validates the selection against the
 * ai_dapconfig settings and the existing ai_daptracker rows. If the bills already share one
 * voucher, a confirm leads through confirmCallBack to showVoucher, which opens that gl_voucher. If
 * a template must be chosen, an ai_selecttemplate modal opens, and closedCallBack then runs the
 * preview operation itself. After any run, doDisposeResult either shows the error or opens
 * ai_previewvoucher from JSON held in the "gl" app cache under keys built from the page id. The
 * page cache entry "cacheName" carries the entity id from the checks to the confirm handler.
 */
package kd.bos.ext.fi.ai.operate;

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
import kd.bos.form.CloseCallBack;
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

/**
 * 预览凭证
 */
public class PreviewVoucherOp extends DefaultEntityOperate implements IConfirmCallBack, ICloseCallBack {

    /**
     * Caption of the form that last reached the config checks, read only through getEntityName;
     * being static, a single value is held for the whole class rather than one per view.
     */
    private static String entityName;

    /**
     * Integer.MAX_VALUE keeps every selected bill in one batch, so the preview covers the whole
     * selection at once.
     */
    protected int getBatchSize() {
        return Integer.MAX_VALUE;
    }

    /**
     * Returns true only when the preview may run, and every false path first shows a tip, a
     * confirm or a form. The checks run in this order: saved bill, selection size, config found
     * and enabled, existing vouchers, template choice, and summary templates.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        // On a bill form, a null, blank or "0" primary key means the bill is unsaved, and the form
        // caption is appended to the tip.
        if (getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) this.getView().getModel();
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存", "PreviewVoucherOp_3", "bos-ext-fi") + this.getView().getFormShowParameter().getCaption());
                return false;
            }
        }
        Set<Long> billIds = getSelectedBillIds();
        // The limit is exclusive, so 999 bills pass and 1000 are refused.
        if (billIds.size() >= 1000) {
            this.getView().showTipNotification(ResManager.loadKDString("超过1000张单不可以预览。", "PreviewVoucherOp_9", "bos-ext-fi"));
            return false;
        }
        List<QFilter> qFilters = new ArrayList<>(2);
        Map<String, List<Long>> billTypeGroup = new HashMap<>(1);
        // For ai_event the selected ids are grouped by the bill type they belong to, and the
        // config is looked up by that type instead of the entity id.
        boolean isAiEvent = "ai_event".equals(getEntityId());
        if (isAiEvent) {
            Set<Long> selectedBillIds = getSelectedBillIds();
            billTypeGroup.putAll(ExtDataQueryHelper.groupByBillType(selectedBillIds));
            // More than one group means the selection mixes models, which one preview cannot
            // cover.
            if (billTypeGroup.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持多选不同模型下的外部数据生成凭证。", "BuildVoucher_12", "bos-ext-fi"));
                return false;
            }
            String billType = billTypeGroup.keySet().iterator().next();
            // When the single group is ai_event itself, the config is found by the event class of
            // the first selected event together with billentity ai_eventclass; otherwise it is
            // found by the group's bill type.
            if ("ai_event".equals(billType)) {
                DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass.id", new QFilter[]{new QFilter("id", "=", billIds.iterator().next())});
                qFilters.add(new QFilter("eventclass.id", "=", event.getLong("eventclass.id")));
                qFilters.add(new QFilter("billentity", "=", "ai_eventclass"));
            } else {
                qFilters.add(new QFilter("billentity", "=", billType));
            }
        } else {
            qFilters.add(new QFilter("billentity", "=", this.getEntityId()));
        }
        // When no config row matches, control falls through to the "enable first" tip at the end
        // of the method.
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "id,isdap,billentity,oper,isselecttemp", qFilters.toArray(new QFilter[0]));
        if (config != null) {
            //判断生成凭证开关是否打开
            Boolean isdap = config.getBoolean("isdap");
            if (!isdap) {
                this.getView().showTipNotification(ResManager.loadKDString("请先开启参与生成凭证。", "PreviewVoucherOp_5", "bos-ext-fi"));
                return false;
            }
            boolean isselecttemp = config.getBoolean("isselecttemp");
            // Stores the entity id in the page cache so that confirmCallBack can later read it
            // through the session view of this page.
            this.getView().getPageCache().put("cacheName", getEntityId());
            entityName = this.getView().getFormShowParameter().getCaption();
            List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(getEntityId());
            String status = "C";
            for (Map<String, Object> map : dataEntityOperate) {
                if ("audit".equals(map.get("type"))) {
                    if (map.get("parameter") instanceof Map) {
                        Map<String, String> paramMap = (Map) map.get("parameter");
                        status = paramMap.get("value");
                        break;
                    }
                }
            }
            // sids collects the selected bills that already have tracker rows, and vids the
            // distinct voucher ids those rows point to.
            Set<Long> sids = new HashSet<>(billIds.size());
            Set<Long> vids = new HashSet<>(billIds.size());
            List<QFilter> qFilters1 = new ArrayList<>(2);
            if (isAiEvent) {
                // 按单据类型分组，查询各组单据是否已生成凭证
                QFilter qFilter = QFilter.of("1!=1");
                for (Map.Entry<String, List<Long>> billTypeEntry : billTypeGroup.entrySet()) {
                    qFilter.or(new QFilter("sourcebillid", "in", billTypeEntry.getValue())
                            .and("billType", "=", billTypeEntry.getKey()));
                }
                qFilters1.add(qFilter);
            } else {
                qFilters1.add(new QFilter("sourcebillid", "in", billIds));
                qFilters1.add(new QFilter("billtype", "=", getEntityId()));
            }
            // try-with-resources closes the DataSet even when reading a row fails.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("previewVoucher", "ai_daptracker", "sourcebillid,voucherid", qFilters1.toArray(new QFilter[0]), null)) {
                for (Row row : queryDataSet) {
                    sids.add(row.getLong("sourcebillid"));
                    vids.add(row.getLong("voucherid"));
                }
            }
            // For example, with 3 bills tracked to vouchers 7 and 8, vids has 2 entries and the
            // selection is refused.
            if (vids.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单据存在已生成多张凭证，不支持预览超过一张凭证。", "PreviewVoucherOp_6", "bos-ext-fi"));
                return false;
            }
            // For example, with 2 of 3 bills tracked to voucher 7, sids has 2 entries against 3
            // selected ids, so the selection is refused.
            if (!vids.isEmpty() && sids.size() != billIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单据存在已生成凭证和未生成凭证单据，不支持预览超过一张凭证。", "PreviewVoucherOp_7", "bos-ext-fi"));
                return false;
            }
            // When every selected bill points to the same single voucher, the user is asked
            // whether to trace it; returning false stops the preview itself.
            if (!vids.isEmpty() && sids.size() == billIds.size()) {
                this.getView().showConfirm(this.getShowInfo() + ResManager.loadKDString("是否联查？", "PreviewVoucherOp_2", "bos-ext-fi"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("preview", this));
                return false;
            }
             //查询模板路由
             Object tempIds = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService", "getSelectSource", new Object[]{this.getEntityId(),billIds,true});
             Map<Object,List<Object>> temp = (Map<Object,List<Object>>) tempIds;
             List<Object>allTem = temp.get("AllTempIDS");
            // When the service reports useTemp and the config allows choosing templates, a modal
            // picker opens with the templates and ids as JSON. Its "selecttmp" close is handled in
            // closedCallBack, which runs the preview; returning false here stops the current run.
            if (temp.get("useTemp") != null && isselecttemp) {
                FormShowParameter formShow = new FormShowParameter();
                formShow.setFormId("ai_selecttemplate");
                formShow.setCustomParam("tempId", SerializationUtils.toJsonString(temp));
                formShow.setCustomParam("sourceId",SerializationUtils.toJsonString(billIds));
                formShow.setCustomParam("entityname",this.getEntityId());
                formShow.setCustomParam("pageId",this.getView().getPageId());
                formShow.getOpenStyle().setShowType(ShowType.Modal);
                formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "selecttmp"));
                this.getView().showForm(formShow);
                return false;
            }
            // This check applies only to more than one bill; if getIsSineleTem reports a
            // non-summary template, each bill could yield its own voucher, so the selection is
            // refused.
            if (billIds.size() > 1 && !allTem.isEmpty()) {
                Object isSinele = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService", "getIsSineleTem", new Object[]{new ArrayList<>(allTem)});
                if ((boolean) isSinele) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选单据存在非汇总生成的凭证模板，可能会生成多张凭证，不支持预览超过一张凭证。", "PreviewVoucherOp_8", "bos-ext-fi"));
                    return false;
                }
            }
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请先对该单据开启参与生成凭证。", "PreviewVoucherOp_6", "bos-ext-fi"));
        return false;
    }

    private String getEntityName() {
        // Returns an empty string when no caption has been recorded.
        return entityName == null ? "" : entityName;
    }

    @Override
    public OperateOption getOption() {
        OperateOption option = super.getOption();
        // Passes the current page id to the operation as previewpageid; closedCallBack sets the
        // same variable to the page id returned by the template form.
        option.setVariableValue("previewpageid", getView().getPageId());
        return option;
    }

    private static String getString() {
        // doDisposeResult compares the failure message with this text to detect bills that already
        // have vouchers in every entrusted book.
        return ResManager.loadKDString("单据在所有委托核算账簿下都已生成凭证。", "PreviewVoucherOp_0", "bos-ext-fi");
    }

    private static String getShowInfo() {
        // Prefix of the trace confirm, used both in beforeInvokeOperation and in doDisposeResult.
        return ResManager.loadKDString("已生成总账凭证！", "PreviewVoucherOp_1", "bos-ext-fi");
    }

    /**
     * 校验完成后
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        // Handles the result against the view that ran the operation.
        this.doDisposeResult(this.getView(), opResult);

    }

    @Override
    protected void afterOperationClose(OperationResult result) {
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        List<IOperateInfo> averrors = result.getAllErrorOrValidateInfo();
        // The success message is suppressed only when there are error infos and the combined error
        // and validation list has exactly one entry; in every other case a successful result shows
        // it.
        if ((errors == null || errors.size() <= 0) || (averrors == null || averrors.size() != 1)) {
            if (result.isSuccess()) {
                showSuccessMessage();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        MessageBoxResult result = evt.getResult();
        // The entity id comes from the page cache entry written in beforeInvokeOperation.
        String billType = SessionManager.getCurrent().getView(getView().getPageId()).getPageCache().get("cacheName");
        if (MessageBoxResult.Yes.equals(result)) {
            long sourcebillId = 0;
            if (this.getView() instanceof IListView) {
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                if (!selectedRows.isEmpty()) {
                    // Only the first row is used; on the "preview" path the checks already ensured
                    // that all selected bills share one voucher.
                    sourcebillId = (long) selectedRows.get(0).getPrimaryKeyValue();
                }
            } else if (this.getView() instanceof BillView) {
                sourcebillId = (long) this.getView().getModel().getDataEntity().getPkValue();
            }
            // An id of 0 means no bill could be found, so nothing is queried.
            if (sourcebillId != 0) {
                List<QFilter> filterList = new ArrayList<>();
                filterList.add(new QFilter("sourcebillid", "=", sourcebillId));
                // For ai_event the real bill type of the id replaces it when a group is found;
                // otherwise billType stays "ai_event".
                if ("ai_event".equals(billType)) {
                    Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(Collections.singleton(sourcebillId));
                    if (billTypeGroup.size() > 0) {
                        billType = billTypeGroup.keySet().iterator().next();
                    }
                }
                DapVoucherUtil.addBillTypeFilter(billType, filterList);
                DynamicObject daptrackers = QueryServiceHelper.queryOne("ai_daptracker", "voucherid", filterList.toArray(new QFilter[0]));
                // When no tracker row exists, the confirm closes without opening anything.
                if (daptrackers != null) {
                    showVoucher(daptrackers);
                }
            }
        }
    }

    /**
     * Opens the voucher in a new main tab, in edit mode or view mode depending on the user's
     * rights and the org's business-voucher setting.
     */
    private void showVoucher(DynamicObject daptrackers) {
         long billId = daptrackers.getLong("voucherid");
         BillShowParameter showParameter = new BillShowParameter();
         showParameter.setPkId(billId);
         showParameter.setFormId("gl_voucher");
         showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
         long orgId = 0;
         // The org is taken from the voucher row; if no row is found, orgId stays 0 and that value
         // is used for the permission and parameter checks.
         try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org", new QFilter[]{new QFilter("id", "=", billId)}, null)) {
             for (Row row : ds) {
                 orgId=row.getLong("org");
             }
         }
         String entity=(String)DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "getVoucherEntity", new Object[]{billId});
         long userId = Long.parseLong(RequestContext.get().getUserId());
         int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId,
                 "83bfebc8000017ac", entity, "4715a0df000000ac");
         Boolean isbizvoucher = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId);
         // Edit mode needs a permission result of 1 and either the business-voucher parameter off
         // or a voucher entity other than gl_voucher. For example, permission 1 with the parameter
         // on and entity gl_voucher gives view mode.
         if ((permission == 1)&&(!isbizvoucher || (!"gl_voucher".equals(entity)))) {
             showParameter.setStatus(OperationStatus.EDIT);
         } else {
             showParameter.setStatus(OperationStatus.VIEW);
         }
         // Marks the form as allowed, so opening it relies on the status chosen above rather than
         // on a separate check.
         showParameter.setHasRight(true);
         this.getView().showForm(showParameter);
    }

    /**
     * Only Long primary keys are collected and other key types are skipped. Views that are neither
     * list nor bill yield an empty set, and the set merges duplicates.
     */
    protected Set<Long> getSelectedBillIds() {
        Set<Long> billIds = new HashSet<>();
        if (this.getView() instanceof IListView) {
            IListView listView = (IListView) this.getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getPrimaryKeyValue() instanceof Long) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (this.getView() instanceof IBillView) {
            IBillView billView = (IBillView) this.getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if (billModel.getPKValue() instanceof Long) {
                Long billId = (Long) billModel.getPKValue();
                billIds.add(billId);
            }
        }
        return billIds;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        if ("selecttmp".equals(key)) {
            String returnData = evt.getReturnData() + "";
            Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(returnData,Map.class);
            if (map != null) {
                String pageid = map.get("pageId");
                // A fresh option passes the chosen templates as tempId and the picker's page id as
                // previewpageid to the directly executed preview operation.
                OperateOption create = OperateOption.create();
                create.setVariableValue("tempId", map.get("souandtemp"));
                create.setVariableValue("previewpageid", pageid);
                Set<Object> ids = (Set<Object>) SerializationUtils.fromJsonString(map.get("sourceid"), Set.class);
                String preKey = this.getPreVoucherKey(map.get("entityname"));
                OperationResult opResult = OperationServiceHelper.executeOperate(preKey, map.get("entityname") ,ids.toArray(), create);
                // The result is shown on the page named by the picker, fetched from the session,
                // and not on this operation's own view.
                this.doDisposeResult(SessionManager.getCurrent().getView(pageid), opResult);
            }
        }
    }

    /**
     * 预览凭证
     */
    private void showPreVoucher(IFormView view) {
        IAppCache cache = AppCache.get("gl");
        String voucherJson = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
        String entityName = cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
        String billId =  cache.get("accSys_" + view.getPageId() + "_billid", String.class);
        String isevent = cache.get("accSys_" + view.getPageId() + "_isevent", String.class);
        if (StringUtils.isNotBlank(voucherJson)) {
            String tempId = cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("ai_previewvoucher");
            form.setCustomParam("voucher", voucherJson);
            form.setCustomParam("entityname", entityName);
            form.setCustomParam("isevent", isevent);
            form.setCustomParam("billId",billId);
            form.setCustomParam("tempId",tempId);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            view.showForm(form);
        }
        // Only the voucher entry is removed, whether or not the form opened, so a repeat call on
        // the same page shows nothing until that entry is written again; the other entries stay.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }


    private String getPreVoucherKey(String entityname) {
        // Scans the entity's operations; the last one whose type equals previewvoucher, ignoring
        // case, supplies its key, and "previewvoucher" is used when none matches.
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "previewvoucher";//预览凭证

        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("previewvoucher")) {
                genVoucherOptName = (String) opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    /**
     * 预览结果的提示信息处理
     **/
    private void doDisposeResult(IFormView view, OperationResult opResult) {
        if (!opResult.isSuccess()) {
            String message = opResult.getMessage();
            if (getString().equals(message)) {//该单据已经生成过凭证了
                // Binds this operation to the given view, which can be another page's view when
                // called from closedCallBack, so that confirmCallBack's getView() refers to the
                // page that shows the confirm.
                setOption(OperateOption.create());
                setView(view);
                setOperateKey("previewvoucher");
                // The confirm is skipped when the operation parameter sourceName is
                // "MessageCallBackType".
                boolean isConfirm = "MessageCallBackType".equals(getParameter().get("sourceName"));
                if (!isConfirm) {
                    //询问是否联查凭证
                    view.showConfirm(this.getShowInfo() + ResManager.loadKDString("是否联查？", "PreviewVoucherOp_2", "bos-ext-fi"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("contentChange1", this));
                }
                // Clearing both lists keeps the failure from also showing as an error list;
                // afterOperationClose then sees no errors.
                opResult.getAllErrorOrValidateInfo().clear();
                opResult.getAllErrorInfo().clear();
                return;
            }
            // The first error or validation entry replaces the general message when one exists.
            if (opResult.getAllErrorOrValidateInfo().size() > 0) {
                message = opResult.getAllErrorOrValidateInfo().get(0).getMessage();
            }
            view.showTipNotification(message);
            opResult.setShowMessage(true);
            return;
        }
        showPreVoucher(view);
    }
}
