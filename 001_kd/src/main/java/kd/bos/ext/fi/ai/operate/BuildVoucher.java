/*
 * Runs a voucher-generation operation in one of two flows: the DAP voucher flow, or the flow that
 * builds subledger and general ledger (XLA and GL) data. The configured creation mode decides
 * which flow runs. Each flow checks the selection, opens a modal form and returns false, so the
 * standard operation never runs directly. The form's result comes back through closedCallBack. The
 * callback either invokes the operation again on the original page, carrying option variables
 * (create_mode, tempId, SubmitPopWinValue) that let beforeInvokeOperation skip dialogs already
 * shown, or it shows the outcome and refreshes the view. Selected ids travel in curr_task_billids,
 * and static fields carry the caption and the show-voucher flag to later steps.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BuildVoucher extends DefaultEntityOperate implements ICloseCallBack {

    /**
     * Value returned by getBatchSize; a subclass can override that method to report a different
     * batch size.
     */
    private static final int max_batch = 100000;

    /**
     * Ids for the current run. checkOneBill fills it, and generateDapVoucher fills it again before
     * the standard checks. getEventClass reads its first element, so it must be filled before that
     * call.
     */
    private Set<Long> curr_task_billids = new HashSet<>();

    /**
     * View caption saved by generateDapVoucher and used in notifications through getEntityName,
     * which turns null into an empty string. Because it is static, every instance shares the last
     * value saved.
     */
    private static String entityName;

    /**
     * Set from the negated notshowvoucher flag of the DAP config. The ai_genvchtip branch of
     * closedCallBack reads it to decide whether to open the generated vouchers. Because it is
     * static, the callback sees the value set by the most recent generateDapVoucher.
     */
    private static boolean showVoucherView = true;

    private static Log logger = LogFactory.getLog(BuildVoucher.class);

    protected int getBatchSize() {
        return max_batch;
    }

    /**
     * Left empty so that no default success message appears; the close callbacks report results.
     */
    @Override
    protected void showSuccessMessage() {

    }

    /**
     * Picks the flow from the creation mode. DAP_NEW_CUS always goes to the XLA/GL flow.
     * DAP_REG_NEW does so only when the selected bills include registered data. DAP_REG_OPTION
     * with registered data first asks the user, unless create_mode is already set. Every other
     * case goes to generateDapVoucher.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        final String mode = BuildXLAAndGLUtils.createXlaMode();

        if (CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode) ||
                ((CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) && BuildXLAAndGLUtils.checkHasRegBillWithData(this.getEntityId(),
                        this.getSelectedBillIds())))) {
            return buildXlaAndGLForm(result);
        } else if (CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode) &&
                BuildXLAAndGLUtils.checkHasRegBillWithData(this.getEntityId(),
                        this.getSelectedBillIds())) {
            // create_mode is present only when the operation is invoked again from a close
            // callback, which copies the user's earlier choice into the option.
            final String createMode = this.getOption().getVariableValue("create_mode", null);

            if (null == createMode) {
                // First pass: open the mode-choice dialog and return false to stop here. Its close
                // callback, fah_create_mode, invokes the same operation again with create_mode
                // set, so this branch is skipped on the second pass.
                final FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("fah_create_mode");
                parameters.setCustomParam("pageId", this.getView().getPageId());
                parameters.setCustomParam("operateKey", this.getOperateKey());
                parameters.setCustomParam("entityId", this.getEntityId());
                parameters.setCustomParam("operatorName", this.getOperateName().getLocaleValue());

                parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_create_mode"));

                this.getView().showForm(parameters);
                return false;
            } else if ("2".equals(createMode)) {
                return buildXlaAndGLForm(result);
            } else {
                return generateDapVoucher(result);
            }
        } else {
            return generateDapVoucher(result);
        }

    }

    /**
     * Runs in up to two passes. The first pass has no tempId: it checks the license, the selection
     * and the DAP config, and may open the template picker. When the selecttmp callback invokes
     * the operation again with tempId set, all of these checks are skipped and the pass goes
     * straight to the standard checks and the tip task.
     */
    private boolean generateDapVoucher(OperationResult result) {
        String tempId = getOption().getVariableValue("tempId", null);
        if (tempId == null) {
            // checkLicense returns a message text when no license applies, and null when
            // generation may continue.
            String license = this.checkLicense();
            if (license != null) {
                this.getView().showTipNotification(license);
                return false;
            }

            // Besides checking, this also fills curr_task_billids, which getEventClass and the
            // template service read further down.
            if (!this.checkOneBill()) {
                return false;
            }

            entityName = this.getView().getFormShowParameter().getCaption();
            DynamicObject dapConfig;
            // External data is grouped by model (bill type), and the selection must fall into
            // exactly one group before a config can be looked up.
            if ("ai_event".equals(getEntityId())) {
                Set<Long> selectedBillIds = this.getSelectedBillIds();
                Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(selectedBillIds);
                if (billTypeGroup.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持多选不同模型下的外部数据生成凭证。", "BuildVoucher_12", "bos-ext-fi", new Object[0]));
                    return false;
                }

                String billType = billTypeGroup.keySet().iterator()
                        .next();
                // The old event model keys its config by the event class of the record. Newer
                // models are keyed by their bill type, like ordinary bills.
                if ("ai_event".equals(billType)) {
                    Long eventClass = getEventClass();
                    dapConfig = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
                            "isselecttemp,notshowvoucher",
                            new QFilter[]{new QFilter("billentity", "=", "ai_eventclass"), new QFilter("isdap", "=",
                                    Character.valueOf('1')), new QFilter("eventclass", "=", eventClass)});
                } else {
                    dapConfig = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher",
                            new QFilter[]{new QFilter("billentity", "=", billType),
                                    new QFilter("isdap", "=", Character.valueOf('1'))});
                }
            } else {
                // For ordinary bills, the config row is matched by entity id and must have isdap
                // set to '1'.
                dapConfig = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher",
                        new QFilter[]{new QFilter("billentity", "=", this.getEntityId()),
                                new QFilter("isdap", "=", Character.valueOf('1'))});
            }

            // A missing config means the entity is not enabled for voucher generation. The message
            // text differs for external data and for bills.
            if (dapConfig == null) {
                if (!"ai_event".equals(this.getEntityId())) {
                    this.getView().showTipNotification(this.getEntityName() + ":" + ResManager.loadKDString("该单据类型的【参与生成凭证】按钮未勾选，请前往凭证模板列表设置。", "BuildVoucher_10", "bos-ext-fi", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该外部数据类型的【参与生成凭证】按钮未勾选，请前往凭证模板列表设置。", "BuildVoucher_11", "bos-ext-fi", new Object[0]));
                }

                return false;
            }

            // When template selection is on, the template service is asked for candidates. A
            // service failure is shown as an error and stops the operation.
            boolean isselecttem = dapConfig.getBoolean("isselecttemp");
            BuildVoucher.showVoucherView = !dapConfig.getBoolean("notshowvoucher");
            if (isselecttem) {
                Object tempIds;
                try {
                    tempIds = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService",
                            "getNewSelectVchtemplate", new Object[]{this.getEntityId(), this.curr_task_billids, true});
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                    return false;
                }

                // The picker opens only when the service result has a useTemp entry; otherwise the
                // flow goes on with no template chosen. The picker's selecttmp callback invokes
                // the operation again with tempId, and it forwards create_mode so the chosen flow
                // is kept.
                Map<Object, List<Object>> temp = (Map) tempIds;
                if (temp.get("useTemp") != null) {
                    FormShowParameter formShow = new FormShowParameter();
                    formShow.setFormId("ai_selecttemplate");
                    formShow.setCustomParam("tempId", SerializationUtils.toJsonString(temp));
                    formShow.setCustomParam("sourceId", SerializationUtils.toJsonString(this.curr_task_billids));
                    formShow.setCustomParam("entityname", this.getEntityId());
                    formShow.setCustomParam("pageId", this.getView().getPageId());
                    formShow.setCustomParam("operationKey", this.getOperateKey());
                    formShow.setCustomParam("create_mode", this.getOption().getVariableValue("create_mode", null));
                    formShow.getOpenStyle().setShowType(ShowType.Modal);
                    formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "selecttmp"));
                    this.getView().showForm(formShow);
                    return false;
                }
            }
        }

        // On a second pass (tempId set), checkOneBill did not run, so this line is what fills the
        // ids for the tip form.
        this.curr_task_billids = this.getSelectedBillIds();
        if (!super.beforeInvokeOperation(result)) {
            return false;
        } else {
            // Stores the entity id in the page cache under cacheName. showVoucherView reads it
            // later to filter trackers by bill type.
            this.getView().getPageCache().put("cacheName", this.getEntityId());
            OperateOption option = this.getOption();
            // Uses an empty option when none is supplied, so that getVariables has something to
            // read.
            option = option == null ? OperateOption.create() : option;
            Map<String, String> optionMap = option.getVariables();
            logger.info("--DAP--BuildVoucher:" + optionMap);
            // invokeGenerateTipTask always returns false. Generation itself happens in the
            // ai_genvchtip form, and its result arrives in closedCallBack.
            return this.invokeGenerateTipTask(optionMap);
        }
    }

    /**
     * Runs in two passes, and both return false. The first pass checks the selection and
     * registration, then opens the parameter page. Its callback, fah_evt_create_param, invokes the
     * operation again with SubmitPopWinValue set, and that second pass opens the build tip task.
     */
    private boolean buildXlaAndGLForm(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        } else {
            final String returnDataMapStr = this.getOption().getVariableValue("SubmitPopWinValue", null);
            if (null != returnDataMapStr) {
                OperateOption option = this.getOption();
                option = option == null ? OperateOption.create() : option;
                Map<String, String> optionMap = option.getVariables();
                logger.info("--XLA--EventAndXla:{}", optionMap);
                return this.invokeBuildXlaAndGlTipTask(optionMap);
            } else {
                final Set<Long> selectedBillIds = this.getSelectedBillIds();
                String realEntity = this.getEntityId();
                // External data must be selected from the list, must not be the old ai_event
                // model, must come from a single model, and that model must be registered.
                if ("ai_event".equals(this.getEntityId())) {
                    if (selectedBillIds.isEmpty()) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("请选择数据，外部数据仅支持列表选择单据创建子分类账和总账。", "BuildVoucher_13", "bos-ext-fi", new Object[0]));
                        return false;
                    }
                    Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper
                            .groupByBillType(selectedBillIds);
                    if (billTypeGroups.containsKey("ai_event")) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("不支持旧模型外部数据创建子分类账和总账。", "BuildVoucher_14", "bos-ext-fi", new Object[0]));

                        return false;
                    }

                    if (billTypeGroups.size() > 1) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("不支持多选模型外部数据创建子分类账和总账。", "BuildVoucher_15", "bos-ext-fi", new Object[0]));
                        return false;
                    }

                    final List<String> notRegExtData = new LinkedList<>();
                    // Only one group can remain at this point, so the loop leaves realEntity set
                    // to that model's bill type.
                    for (String billType : billTypeGroups.keySet()) {
                        realEntity = billType;
                        boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(billType);
                        if (!hasReg) {
                            notRegExtData.add(billType);
                        }
                    }

                    if (!notRegExtData.isEmpty()) {
                        this.getView()
                                .showTipNotification(String.format(
                                        ResManager.loadKDString("模型编码为：[%s]的外部数据未进行注册。", "BuildVoucher_16", "bos-ext-fi", new Object[0]),
                                        String.join(",", notRegExtData)));
                        return false;
                    }

                } else {
                    // For an ordinary bill, the entity must be registered. The message shows its
                    // display name followed by its id.
                    boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(realEntity);
                    if (!hasReg) {
                        final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(realEntity);
                        this.getView()
                                .showTipNotification(String.format(ResManager.loadKDString("单据类型：%1$s[%2$s]未进行注册。", "BuildVoucher_17", "bos-ext-fi", new Object[0]),
                                        dataEntityType.getDisplayName().getLocaleValue(), realEntity));
                        return false;
                    }
                }

                // Stops here; the rest of the flow continues in the fah_evt_create_param callback.
                this.showParamPage(realEntity, selectedBillIds);
                return false;
            }
        }
    }

    /**
     * Opens the form that builds XLA and GL data. Its ids come from the current selection, not
     * from curr_task_billids. The parameter keys (ids, option, entityId, pageId, operateKey) must
     * match what that form reads, and its result returns under fah_build_xla_gl_tip.
     */
    private boolean invokeBuildXlaAndGlTipTask(Map<String, String> optionMap) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fah_build_xla_gl_tip");
        param.getOpenStyle().setShowType(ShowType.Modal);

        param.getCustomParams().put("ids", FahSerializeHelper.getInstance().toJSONString(this.getSelectedBillIds()));
        param.getCustomParams().put("option", FahSerializeHelper.getInstance().toJSONString(optionMap));
        param.getCustomParams().put("entityId", this.getEntityId());
        param.getCustomParams().put("pageId", this.getView().getPageId());
        param.getCustomParams().put("operateKey", this.getOperateKey());

        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_build_xla_gl_tip"));

        this.getView().showForm(param);
        return false;
    }

    /**
     * Opens the parameter page for the XLA/GL flow. The entity passed is the real bill type, which
     * for external data is the model resolved by buildXlaAndGLForm.
     */
    private void showParamPage(String realEntity, Set<Long> selectedBillIds) {
        final FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("fah_evt_create_param");
        parameters.setCustomParam("pageId", this.getView().getPageId());
        parameters.setCustomParam("operateKey", this.getOperateKey());
        parameters.setCustomParam("operatorName", this.getOperateName().getLocaleValue());
        parameters.setCustomParam("entityId", realEntity);
        parameters.setCustomParam("isSelectNoData", "false");
        parameters.setCustomParam("hide_bill_range", "true");
        // Tips are shown only for large selections. For example, 1500 ids gives "false" (tips
        // shown), while 1000 ids gives "true" (tips hidden).
        parameters.setCustomParam("hide_tips", selectedBillIds.size() > 1000 ? "false" : "true");
        // Forwarding create_mode lets the callback put it back into the option when it invokes the
        // operation again.
        parameters.setCustomParam("create_mode", this.getOption().getVariableValue("create_mode", null));

        parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_evt_create_param"));

        this.getView().showForm(parameters);
    }

    /**
     * Opens the DAP generation form. It uses lowercase keys (entityid, pageid) that differ from
     * the XLA form's keys, and its result returns under ai_genvchtip.
     */
    private boolean invokeGenerateTipTask(Map<String, String> optionMap) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ai_genvchtip");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getCustomParams().put("ids", SerializationUtils.toJsonString(this.curr_task_billids));
        param.getCustomParams().put("option", SerializationUtils.toJsonString(optionMap));
        param.getCustomParams().put("entityid", this.getEntityId());
        param.getCustomParams().put("pageid", this.getView().getPageId());
        param.getCustomParams().put("operateKey", this.getOperateKey());
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ai_genvchtip"));
        this.getView().showForm(param);
        return false;
    }

    /**
     * Returns the event-class id, or 0 when it cannot be found. In a list view it loads only the
     * first id in curr_task_billids from cache. In a bill view it reads the eventclass field from
     * the model. Any other view type also gives 0.
     */
    private Long getEventClass() {
        Long result = 0L;
        if (this.getView() instanceof IListView) {
            DynamicObject ec = BusinessDataServiceHelper.loadSingleFromCache(this.curr_task_billids.toArray()[0],
                    "ai_event");
            if (ec != null) {
                DynamicObject e = ec;
                Object obj = e.get("eventclass");
                if (obj != null) {
                    DynamicObject ee = (DynamicObject) obj;
                    result = Long.parseLong(ee.getPkValue().toString());
                }
            }
        } else if (this.getView() instanceof IBillView) {
            IBillView billView = (IBillView) this.getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            Object ec = billModel.getValue("eventclass");
            if (ec != null) {
                DynamicObject e = (DynamicObject) ec;
                result = Long.parseLong(e.getPkValue().toString());
            }
        }

        return result;
    }

    /**
     * Accepts one or more ids. A bill view must be saved first, so a blank or "0" primary key
     * stops the run with a tip. An empty selection returns false with no message. A single
     * non-ai_event id must still exist in the database, or a KDBizException is thrown.
     */
    private boolean checkOneBill() {
        if (this.getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) this.getView().getModel();
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先保存", "BuildVoucher_0", "bos-ext-fi", new Object[0]) + this.getEntityName());
                return false;
            }
        }

        // This is where curr_task_billids is first filled in the DAP flow.
        this.curr_task_billids = this.getSelectedBillIds();
        if (this.curr_task_billids.isEmpty()) {
            return false;
        } else {
            if (this.curr_task_billids.size() == 1 && !"ai_event".equals(this.getEntityId())) {
                boolean exists = QueryServiceHelper.exists(this.getEntityId(), this.curr_task_billids.toArray()[0]);
                if (!exists) {
                    throw new KDBizException(BosErrorCode.operationFailed,
                            new Object[]{ResManager.loadKDString("数据已不存在，可能被其他人删除了", "BuildVoucher_7", "bos-ext-fi", new Object[0])});
                }
            }

            return true;
        }
    }

    private String getEntityName() {
        return entityName == null ? "" : entityName;
    }

    /**
     * Returns a message only when no license is held and the product version is 1.0, 2.0 or 3.0.
     * Version 4.0 and every other version return null, so generation goes on without a license
     * message.
     */
    private String checkLicense() {
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("83bfebc8000017ac", "gl_voucher", Long.valueOf(RequestContext.get().getUserId()));

        String msg = null;
        if (!result.getHasLicense()) {
            String version = LicenseServiceHelper.getProductVersion();
            switch (version) {
                case "1.0":
                case "2.0":
                case "3.0":
                    msg = ResManager.loadKDString("没有财务会计专业分组许可，请联系管理员。", "ReciprocalSchemeListPlugin_99", "fi-gl-formplugin", new Object[0]);
                    break;
                case "4.0":
                default:
                    msg = null;
            }
        }
        return msg;
    }

    /**
     * Left empty: the post-operation results are handled by the close callbacks instead.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
    }

    /**
     * Left empty for the same reason: the closing steps happen in closedCallBack.
     */
    @Override
    protected void afterOperationClose(OperationResult result) {

    }

    /**
     * A list view yields the primary keys of its selected rows, keeping only Long keys; for
     * example, rows with keys 5L and "abc" give {5}. A bill view yields a single-element set when
     * its key is a Long. Any other view, or a bill with a non-Long key, gives an empty set.
     */
    protected Set<Long> getSelectedBillIds() {
        if (this.getView() instanceof IListView) {
            IListView listView = (IListView) this.getView();
            Object pkValue;
            Set<Long> billIds = new HashSet<Long>(listView.getSelectedRows()
                    .size());
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if ((pkValue = row.getPrimaryKeyValue()) instanceof Long) {
                    billIds.add((Long) pkValue);
                }
            }
            return billIds;
        } else if (this.getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) this.getView()
                    .getModel();
            Object pkValue;
            if ((pkValue = billModel.getPKValue()) instanceof Long) {
                return Collections.singleton((Long) pkValue);
            }
        }
        return Collections.emptySet();
    }

    /**
     * Dispatches on the action id that was set when each form was opened. The resume branches look
     * up the original page by pageId through the session, build a fresh option and invoke the
     * operation key from the returned data. When that key is absent, they fall back to
     * getGenVoucherKey.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        final String key = evt.getActionId();
        switch (key) {
            case "selecttmp":
                // Concatenating with "" always gives a String for the JSON parse. A null map means
                // there is nothing to resume.
                String returnData = evt.getReturnData() + "";
                Map<String, String> map = SerializationUtils.fromJsonString(returnData, Map.class);
                if (map != null) {
                    String pageId = map.get("pageId");
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("create_mode",
                            map.get("create_mode"));
                    // souandtemp becomes tempId, which makes generateDapVoucher skip its checks
                    // and the template picker on the next pass.
                    create.setVariableValue("tempId", map.get("souandtemp"));
                    String genKey = map.get("operationKey");
                    genKey = genKey == null ? getGenVoucherKey(map.get("entityname")) : genKey;
                    IFormView view = SessionManager.getCurrent().getView(pageId);
                    view.invokeOperation(genKey, create);
                }
                break;
            // The generation form returns one of three outcomes: a serialized OperationResult, an
            // error text, or neither, which counts as success.
            case "ai_genvchtip":
                String data = (String) evt.getReturnData();
                if (data != null) {
                    Map<String, String> map1 = SerializationUtils.fromJsonString(data, Map.class);
                    if (map1 != null) {
                        String error = map1.get("error");
                        String or = map1.get("OperationResult");
                        String billIdStr = map1.get("billids");
                        IFormView view = SessionManager.getCurrent().getView(map1.get("pageid"));
                        if (or != null) {
                            OperationResult opResult = (OperationResult) DataEntitySerializer
                                    .deSerializerFromString(or, OrmUtils.getDataEntityType(OperationResult.class));
                            // sourceId defaults to an empty set when the form returns no billids.
                            Set<Long> sourceId = new HashSet<>(8);
                            if (billIdStr != null) {
                                sourceId = SerializationUtils.fromJsonString(billIdStr, Set.class);
                            }
                            if (opResult.isSuccess()) {
                                view.showSuccessNotification(ResManager.loadKDString("生成凭证", "BuildVoucher_2", "bos-ext-fi", new Object[0]) + ResManager.loadKDString("成功。", "BuildVoucher_6", "bos-ext-fi", new Object[0]), 15000);
                                refreshData(view);
                                // The voucher is opened only after a successful result, and only
                                // when the static flag allows it; a failed result shows its
                                // details instead.
                                if (BuildVoucher.showVoucherView) {
                                    showVoucherView(opResult, sourceId, view);
                                }
                            } else {
                                view.showOperationResult(opResult, ResManager.loadKDString("生成凭证", "BuildVoucher_2", "bos-ext-fi", new Object[0]));
                                refreshData(view);
                            }
                        } else if (StringUtils.isNotBlank(error)) {
                            view.showTipNotification(error);
                        } else {
                            view.showSuccessNotification(ResManager.loadKDString("生成凭证", "BuildVoucher_2", "bos-ext-fi", new Object[0])
                                    + ResManager.loadKDString("成功。", "BuildVoucher_6", "bos-ext-fi", new Object[0]));
                            refreshData(view);
                        }
                    }
                }
                break;
            // Invokes the operation again with the chosen create_mode, so that
            // beforeInvokeOperation skips the choice dialog. The fallback key lookup is passed the
            // operatorName value.
            case "fah_create_mode":
                final String returnData2 = (String) evt.getReturnData();
                final Map<String, String> returnDataMap = FahSerializeHelper.fromJsonString(returnData2,
                        Map.class);
                if (returnDataMap != null) {
                    final String pageId = returnDataMap.get("pageId");
                    final OperateOption create = OperateOption.create();
                    create.setVariableValue("create_mode", returnDataMap.get("create_mode"));

                    String createKey = returnDataMap.get("operateKey");
                    createKey = (createKey == null ? getGenVoucherKey(returnDataMap.get("operatorName")) : createKey);

                    final IFormView view2 = SessionManager.getCurrent().getView(pageId);
                    view2.invokeOperation(createKey, create);
                }
                break;
            // The return data here is a Map object, not JSON, and anything else is ignored. The
            // whole map is serialized into SubmitPopWinValue, which sends buildXlaAndGLForm into
            // its second pass.
            case "fah_evt_create_param":
                Object retData = evt.getReturnData();
                logger.info("buildEventData_BuildEventAndXLA,ActionId:{}, returnData: {}",
                        evt.getActionId(), retData);
                if (!(retData instanceof Map)) {
                    return;
                }
                Map<String, String> returnDataMap1 = (Map) retData;
                String pageId = returnDataMap1.get("pageId");
                OperateOption create = OperateOption.create();
                create.setVariableValue("SubmitPopWinValue", FahSerializeHelper.toJsonString(returnDataMap1));
                create.setVariableValue("create_mode", returnDataMap1.get("create_mode"));
                String createKey = returnDataMap1.get("operateKey");
                createKey = createKey == null ? getGenVoucherKey(returnDataMap1.get("entityId")) : createKey;
                IFormView view = SessionManager.getCurrent().getView(pageId);
                // isPreview is cached under "isPreview" plus the page id, so the
                // fah_build_xla_gl_tip branch can later choose its success message.
                view.getPageCache().put("isPreview" + pageId, returnDataMap1.get("isPreview"));
                view.invokeOperation(createKey, create);
                break;
            // Reuses the local data variable. The keys here are camelCase (operationResult,
            // pageId), unlike the ai_genvchtip branch.
            case "fah_build_xla_gl_tip":
                data = (String) evt.getReturnData();
                if (data != null) {
                    Map<String, String> map1 = FahSerializeHelper.fromJsonString(data, Map.class);
                    if (map1 != null) {
                        String error = map1.get("error");
                        String or = map1.get("operationResult");
                        IFormView currentView = SessionManager.getCurrent().getView(map1.get("pageId"));
                        String isPreview = currentView.getPageCache().get("isPreview" + map1.get("pageId"));
                        String msg;
                        // A cached "true", in any case, gives the subledger-only message; any
                        // other value gives the subledger-and-ledger message.
                        if ("true".equalsIgnoreCase(isPreview)) {
                            msg = ResManager.loadKDString("创建子分类账成功。", "BuildVoucher_20", "bos-ext-fi", new Object[0]);
                        } else {
                            msg = ResManager.loadKDString("创建子分类账和总账成功。", "BuildVoucher_18", "bos-ext-fi", new Object[0]);
                        }

                        if (or != null) {
                            OperationResult opResult = (OperationResult) DataEntitySerializer
                                    .deSerializerFromString(or, OrmUtils.getDataEntityType(OperationResult.class));
                            if (opResult.isSuccess()) {
                                currentView.showSuccessNotification(msg, 15000);
                            } else {
                                currentView.showOperationResult(opResult,
                                        ResManager.loadKDString("创建子分类账和总账", "BuildVoucher_19", "bos-ext-fi", new Object[0]));
                            }
                            // The view is refreshed whether the deserialized result succeeded or
                            // failed.
                            refreshData(currentView);
                        } else if (StringUtils.isNotBlank(error)) {
                            currentView.showTipNotification(error);
                        } else {
                            currentView.showSuccessNotification(msg);
                            refreshData(currentView);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the vouchers generated for the source ids. It stops quietly when there are more
     * sources than the configured limit, when no trackers are found, or when there are more than
     * 1000 distinct vouchers. Exactly one voucher opens as a bill, and several open as a linked
     * list. Opening either one turns off the operation message.
     */
    private void showVoucherView(OperationResult opResult, Set<? extends Object> sourceId, IFormView view) {
        if (sourceId != null) {
            String sql = "select fvalue from t_ai_sysparam where fkey = 'vchshowvoucherlistmaxsize';";
            // Defaults to 1000 when the parameter row is missing. If several rows match, the last
            // one read wins.
            int max_size = 1000;
            try (DataSet queryDataSet = DB.queryDataSet(BuildVoucher.class.getName(),
                    DBRoute.of("fi"), sql)) {
                for (Row row : queryDataSet) {
                    max_size = row.getInteger("fvalue");
                }
            }
            if (sourceId.size() > max_size) {
                return;
            }
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("sourcebillid", "in", sourceId));
            String entityid = view.getPageCache().get("cacheName");
            // For external data, the cached ai_event is replaced by the bill type of the first
            // model group, so the tracker filter uses the real type.
            if ("ai_event".equals(entityid)) {
                Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper
                        .groupByBillType(sourceId.stream()
                                .map(e -> (Long) e)
                                .collect(Collectors.toList()));
                if (billTypeGroup.size() > 0) {
                    entityid = billTypeGroup.keySet().iterator().next();
                }
            }
            DapVoucherUtil.addBillTypeFilter(entityid, filterList);
            DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid,booktype",
                    filterList.toArray(new QFilter[0]));
            if (daptrackers == null || daptrackers.length == 0) {
                return;
            }
            Set<Object> pks = new HashSet<>(daptrackers.length);
            for (DynamicObject tracker : daptrackers) {
                pks.add(tracker.get("voucherid"));
            }
            // The voucher entity is resolved from the first tracker's voucher and then used for
            // all of them.
            Long voucherID = daptrackers[0].getLong("voucherid");
            String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
                    "getVoucherEntity", new Object[]{voucherID});
            if (pks.size() > 1000) {
                return;
            }
            if (pks.size() == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                // The entry table name is built from the entity; for example, entity gl_voucher
                // gives t_gl_voucherentry. The count is 0 when no row is returned.
                long count = DB
                        .query(DBRoute.of("gl"),
                                "select count(1) as c from t_" + entity + "entry where fid = ? ",
                                new Object[]{voucherID}, e -> {
                                    if (e.next()) {
                                        return e.getLong("c");
                                    }
                                    return 0L;
                                });
                // A voucher with more than 10000 entry rows is not opened.
                if (count > 10000) {
                    return;
                }
                showParameter.setPkId(voucherID);
                showParameter.setFormId(entity);
                // 设置单据显示类型
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                long userId = Long.parseLong(RequestContext.get().getUserId());
                // orgId stays 0 when the voucher row is not found; if several rows are read, the
                // last one wins.
                long orgId = 0;
                try (DataSet ds = QueryServiceHelper.queryDataSet("buildVoucher_queryvoucher", entity, "org",
                        new QFilter[]{new QFilter("id", "=", voucherID)}, null)) {
                    for (Row row : ds) {
                        orgId = row.getLong("org");
                    }
                }

                // Only a result of 1 allows edit status; any other result opens the voucher
                // read-only.
                int i = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac",
                        entity, "4715a0df000000ac");
                Boolean isbizvoucher = DapBuildVoucherCommonUtil
                        .getEnableBizVoucherSystemParam(orgId);
                // For example, a result of 1 with the business-voucher parameter on and entity
                // gl_voucher gives VIEW, while a result of 1 with the parameter off gives EDIT.
                if (i != 1 || (isbizvoucher && "gl_voucher".equals(entity))) {
                    showParameter.setStatus(OperationStatus.VIEW);
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }
                // Marks the form as permitted to open; whether it can be edited was already
                // decided by the status above.
                showParameter.setHasRight(true);
                view.showForm(showParameter);
                opResult.setShowMessage(false);
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(entity);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                for (Object pkid : pks) {
                    showParameter.addLinkQueryPkId(pkid);
                }
                // org and booktype are passed as empty strings to the list form.
                showParameter.getCustomParams().put("org", "");
                showParameter.getCustomParams().put("booktype", "");
                view.showForm(showParameter);
                opResult.setShowMessage(false);
            }
        }
    }

    /**
     * Scans the entity's operations for one whose type is generatevoucher, ignoring case. It
     * returns the key of the last match, or "generatevoucher" when none matches.
     */
    private static String getGenVoucherKey(String entityname) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "generatevoucher";
        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("generatevoucher")) {
                genVoucherOptName = (String) opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    /**
     * A list view reloads and keeps its selection; any other view runs its refresh operation.
     */
    private void refreshData(IFormView view) {
        if ((view instanceof IListView)) {
            ((IListView) view).refreshWithSelected();
        } else {
            view.invokeOperation("refresh");
        }
    }


}
