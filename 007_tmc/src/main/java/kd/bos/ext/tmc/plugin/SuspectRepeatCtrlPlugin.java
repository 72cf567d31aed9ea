/*
 * Enforces suspected-duplicate checks, configured per bill entity, on selected operations run from
 * a bill form or a bill list. beforeDoOperation collects the selected bill ids and loads the
 * enabled warning and blocking configurations from fcs_suspectset. A warning operation only shows
 * a tip. A blocking operation is cancelled and a confirmation form opens while unconfirmed
 * blocking records remain. Before that check, records whose linked suspect bills no longer exist
 * are pruned. closedCallBack re-invokes the operation with isCheck set, which lets the second pass
 * skip the block, and copies back the original operation variables cached under "opvariables"
 * before the form opened.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 疑似重复处理插件
 */
public class SuspectRepeatCtrlPlugin extends AbstractFormPlugin {
    /**
     * Only operations whose type is in this list are inspected; every other operation passes
     * through untouched.
     */
    private static final List<String> opTypeList = Arrays.asList("submit", "audit", "donothing", "committobe", "push", "pushandsave");
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            if (opTypeList.contains(op.getType())) {
                IFormView view = this.getView();
                //选择单据
                List<Long> selId = new ArrayList<>(16);
                String entityName;
                // A BillView is a single-bill form; any other view is treated as a list and must
                // hold a control keyed "billlistap".
                if (view instanceof BillView) {
                    entityName = view.getModel().getDataEntityType().getName();
                    selId.add(this.getModel().getDataEntity().getLong("id"));
                } else {
                    BillList billList = view.getControl("billlistap");
                    entityName = billList.getEntityId();
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if (selectedRows.size() > 0) {
                        // The primary keys are cast to Long, so the list must use Long keys.
                        List<Long> collect = selectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());
                        selId.addAll(collect);
                    }
                }
                //获取单据实体对应得配置
                Map<String, Set<String>> map = getSuspectSetByEntityName(entityName);
                // With no enabled configuration for this entity there is nothing to check, and the
                // operation proceeds.
                if (map.isEmpty()) {
                    return;
                }
                //获取当前操作按钮
                String operateKey = op.getOperateKey();
                //1 如果当前点击按钮在预警操作。
                Set<String> warningOp = map.get("warning");
                // A warning only shows a tip and does not cancel the operation.
                if (EmptyUtil.isNoEmpty(warningOp) && warningOp.contains(operateKey)) {
                    //疑似重复预警提示
                    showWarnIngMessage(selId);
                }
                //2 如果当前点击在阻断操作。
                Set<String> landingOp = map.get("landing");
                if (EmptyUtil.isNoEmpty(landingOp) && landingOp.contains(operateKey)) {
                    //2-1 判断操作是否点击过了。
                    String isCheck = op.getOption().getVariables().get("isCheck");
                    if (!"true".equals(isCheck)) {
                        //如果没点击过判断是否存在未确认的记录如果有，拦截，显示窗口
                        Map<String, String> variables = op.getOption().getVariables();
                        // The variables are cached here so closedCallBack can copy them onto the
                        // re-invoked operation; they must be stored before the form opens.
                        this.getView().getPageCache().put("opvariables", SerializationUtils.toJsonString(variables));
                        showConfirmForm(operateKey, args, selId);
                    }
                }
            }
        }
    }

    /**
     * 根据单据实体获取疑似重复配置
     *
     * @param entityName 单据实体名
     * @return 预警 和阻断
     */
    private Map<String, Set<String>> getSuspectSetByEntityName(String entityName) {
        // Keys are "landing" and "warning". The map stays empty when no configuration matches, and
        // the caller reads that as nothing configured.
        Map<String, Set<String>> returnOp = new HashMap<>(16);
        QFilter qFilter = new QFilter("ctrltype", "in", Arrays.asList("landing", "warning"));
        qFilter.and("destentity.number", "=", entityName);
        qFilter.and("enable", "=", "1");
        // Reads only enabled configurations that target this entity and have either control type.
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache(
                "fcs_suspectset", "checkop,landingop,ctrltype,openmq", qFilter.toArray());
        if (!setBills.isEmpty()) {
            Set<String> landingSet = new HashSet<>(16);
            Set<String> warningSet = new HashSet<>(16);
            for (DynamicObject setBill : setBills.values()) {
                if ("landing".equals(setBill.getString("ctrltype"))) {
                    // The operation list is read as comma-separated text whose first comma is
                    // stripped, e.g. ",submit,audit" gives submit and audit. Sets from several
                    // configurations are merged.
                    landingSet.addAll(Arrays.stream(setBill.getString("landingop").replaceFirst(",", "").split(",")).collect(Collectors.toList()));
                } else {
                    warningSet.addAll(Arrays.stream(setBill.getString("checkop").replaceFirst(",", "").split(",")).collect(Collectors.toList()));
                }
            }
            returnOp.put("landing", landingSet);
            returnOp.put("warning", warningSet);
        }

        return returnOp;
    }

    /**
     * @param operateKey 操作标识
     * @param args     操作参数
     * @param selId    单据主键 ID
     */
    private void showConfirmForm(String operateKey, BeforeDoOperationEventArgs args, List<Long> selId) {
        // Selects the unconfirmed blocking records for the selected bills.
        QFilter qFilter = new QFilter("billid", "in", selId);
        qFilter.and("confirm", "=", false);
        qFilter.and("ctrltype", "=", "landing");
        //1 获取单据未完成疑似重复记录
        Set<Long> dealId = new HashSet<>(16);
        DynamicObject[] bills = BusinessDataServiceHelper.load("fcs_suspectbill", "id,suspectset.landingop,billid,billentity,suspectentry.suspectbillid,suspectentry.suspectbillentity", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(bills)){
            // Replaces bills with the records that remain after pruning; the re-queried records
            // carry only id, landingop, billid and billentity.
            bills = deleteInValidSuspectbill(qFilter,bills);
        }
        for (DynamicObject bill : bills) {
            // A record blocks only when its configuration's blocking operations include the
            // current key, parsed the same way as in getSuspectSetByEntityName.
            List<String> collect = Arrays.stream(bill.getString("suspectset.landingop").replaceFirst(",", "").split(",")).collect(Collectors.toList());
            if (collect.contains(operateKey)) {
                dealId.add(bill.getLong("billid"));
            }
        }
        // The operation is cancelled only when at least one selected bill is blocked.
        if (dealId.size() > 0) {
            args.setCancel(true);
            FormOperate source = (FormOperate) args.getSource();
            IFormView view = source.getView();
            // When the parent page is the conversion result page "botp_convertresult", a cancel
            // message is set as well, so that page can show why the operation stopped.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (parentView != null) {
                String entityId = parentView.getEntityId();
                if ("botp_convertresult".equals(entityId)) {
                    args.setCancelMessage(ResManager.loadKDString("存在疑似重复记录请先确认。", "SuspectRepeatCtrlPlugin_0", "bos-ext-tmc"));
                }
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getCustomParams().put("billid", dealId);
            parameter.getCustomParams().put("executeOperate", operateKey);
            // Here bills is non-empty, because dealId came from it; the entity is taken from the
            // first remaining record.
            parameter.getCustomParams().put("billentity", bills[0].getString("billentity"));
            parameter.setStatus(OperationStatus.VIEW);
            // 如果有 处理预警的操作：弹出窗口 如果是 提交 审核 保存生成凭证 则不允许操作
            String style = ParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(),
                    RequestContext.get().getOrgId(), "suspectconfirmstyle");
            parameter.setFormId("fcs_suspectconfirm_f7");
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            if ("detail".equals(style)) {
                parameter.setFormId("fcs_suspectconfirm");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            }
            // The callback id must match the string that closedCallBack checks.
            parameter.setCloseCallBack(new CloseCallBack(this, "showConfirmFormCallBack"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 剔除失效疑似记录
     * @param qFilter 过滤条件
     * @param bills 疑似记录
     * @return 有效疑似记录
     */
    private DynamicObject[] deleteInValidSuspectbill( QFilter qFilter, DynamicObject[] bills){
        // Groups the ids of suspected duplicate bills by entity number, so each entity is queried
        // once.
        HashMap<String/*单据实体*/,Set<Long>/*单据id*/> billentityMap = new HashMap<>(16);
        Set<Long> fbillids = new HashSet<>(16);

        //获取所有需要校验的单据实体
        for (DynamicObject bill : bills) {
            Map<String, List<DynamicObject>> suspectentry = bill.getDynamicObjectCollection("suspectentry").stream().collect(Collectors.groupingBy(s -> s.getDynamicObject("suspectbillentity").getString("number")));
            for (String entryNumber : suspectentry.keySet()) {
                if (!billentityMap.containsKey(entryNumber)) {
                    billentityMap.put(entryNumber,new HashSet<>(16));
                }
                for (DynamicObject suspectEntry : suspectentry.get(entryNumber)) {
                    billentityMap.get(entryNumber).add(suspectEntry.getLong("suspectbillid"));
                }
            }
        }
        Set<String> billentities = billentityMap.keySet();
        if (billentities.size() > 0) {

            for (String billentity : billentities) {
                Set<Long> suspectBillIds = billentityMap.get(billentity);
                //获取仍然存在的关联单据
                QFilter qFilterBill = new QFilter("id", "in", suspectBillIds);
                // Querying by id returns only bills that still exist, so an id missing from the
                // result points at a bill that is gone.
                DynamicObjectCollection allSuspectBills = QueryServiceHelper.query(billentity, "id", new QFilter[]{qFilterBill});
                Set<Long> billids = allSuspectBills.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
                Set<Long> toDeletebillids = new HashSet<>(16);
                //获取单号差集，即需要删除的单号
                for (Long confirmBilllId : suspectBillIds) {
                    if (!billids.contains(confirmBilllId)) {
                        toDeletebillids.add(confirmBilllId);
                    }
                }
                //找到需要删除的行，并从疑似表中去除
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection suspectentry = bill.getDynamicObjectCollection("suspectentry");
                    long fbillid = bill.getLong("id");
                    Iterator<DynamicObject> iterator = suspectentry.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        Long suspectbillid = next.getLong("suspectbillid");
                        if (toDeletebillids.contains(suspectbillid)) {
                            iterator.remove();
                            // A record whose last entry was just removed is queued for deletion
                            // rather than kept with no entries.
                            if (suspectentry.size() == 0) {
                                fbillids.add(fbillid);
                            }
                        }
                    }
                }
            }
            //将多余的需要删除. 该疑似记录
            SaveServiceHelper.save(bills);
        }
        //清理fcs_suspectbill 疑似记录Id
        DeleteServiceHelper.delete("fcs_suspectbill", new QFilter[]{new QFilter("id", "in", fbillids)});
        //最终实际需要处理的疑似信息。
        DynamicObjectCollection fcsSuspectBill = QueryServiceHelper.query("fcs_suspectbill",
                "id,suspectset.landingop,billid,billentity",
                qFilter.toArray());
        return fcsSuspectBill.toArray(new DynamicObject[0]);
    }

    /**
     * Builds the warning text for the selected bills through SuspectRepeatHelper and shows it as a
     * tip only when it is not null.
     */
    private void showWarnIngMessage(List<Long> selId) {
        String warning = SuspectRepeatHelper.getMessageInfo(new HashSet<>(selId), Collections.singletonList("warning"));
        if (warning != null) {
            this.getView().showTipNotification(warning);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Reacts only to the confirmation form that showConfirmForm opened.
        if (StringUtils.equals("showConfirmFormCallBack", evt.getActionId())) {
            Object returnDataObject = evt.getReturnData();
            if (returnDataObject != null) {
                Map<String, Object> returnData = SerializationUtils.fromJsonString(returnDataObject.toString(), Map.class);
                // executeOperate must be present. An "operate" of "close" means the form was
                // dismissed, and the operation stays cancelled.
                if (returnData.containsKey("executeOperate")) {
                    if("close".equals(returnData.get("operate"))){

                    }else {
                        //放行操作
                        OperateOption option = OperateOption.create();
                        // With isCheck set, beforeDoOperation skips the blocking check on the
                        // re-invoked operation.
                        option.setVariableValue("isCheck", "true");
                        option.setVariableValue("isStrict", "false");
                        option.setVariableValue("ishasright", "true");
                        // Copies back the variables cached in beforeDoOperation. They are applied
                        // after the three defaults above, so a cached variable with the same name
                        // overrides them.
                        Map<String, String> variables = SerializationUtils.fromJsonString(this.getView().getPageCache().get("opvariables"), Map.class);
                        for (Map.Entry<String, String> entry : variables.entrySet()) {
                            option.setVariableValue(entry.getKey(), entry.getValue());
                        }
                        String executeOperate = (String) returnData.get("executeOperate");
                        //存在未处理数据即下面还有未完成情况
                        List<Long> notConfirmBilllIds = (List<Long>) returnData.get("notConfirmBilllIds");
                        if (EmptyUtil.isNoEmpty(notConfirmBilllIds)) {
                            IFormView view = this.getView();
                            List<Long> allBillIds = new ArrayList<>(16);
                            if (view instanceof BillView) {
                                allBillIds.add(this.getModel().getDataEntity().getLong("id"));
                            } else {
                                BillList billList = view.getControl("billlistap");
                                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                                if (selectedRows.size() > 0) {
                                    List<Long> collect = selectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());
                                    allBillIds.addAll(collect);
                                }
                            }
                            // True when no current bill falls outside the unconfirmed ids, e.g.
                            // selected {5,6} with unconfirmed {5,6}, and then nothing is re-run.
                            // With unconfirmed {5} the operation re-runs and carries {5}. An empty
                            // selection also counts as true.
                            boolean isAllNoConfirm = allBillIds.stream().filter(s -> !notConfirmBilllIds.contains(s)).collect(Collectors.toSet()).size() == 0;
                            if (isAllNoConfirm) {
                                return;
                            }
                            option.setVariableValue("notConfirmBilllIds", SerializationUtils.toJsonString(notConfirmBilllIds));

                        }
                        // Re-runs the original operation by its key with the assembled option.
                        this.getView().invokeOperation(executeOperate, option);
                        // Refreshes the list so changed states show; the refresh is skipped when
                        // the control lookup returns null.
                        BillList billList = (BillList) this.getControl("billlistap");
                        if (billList != null) {
                            billList.refresh();
                        }
                    }

                }

            }
        }
    }
}
