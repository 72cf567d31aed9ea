/*
 * Blocks a workflow task submit while the bill behind the task still has unconfirmed blocking
 * suspected-duplicate records. On a BeforeSubmitCustomEventArgs it reads the business key and bill
 * page id from the page cache, queries fcs_suspectbill, cancels the submit and opens the
 * confirmation form. When that form returns "confirm", closedCallBack sets a page-cache flag and
 * fires a new submit event with doSubmitTask set. customEvent sees the flag and lets that second
 * pass through.
 */
package kd.bos.ext.tmc.plugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

public class SuspectRepeatWorkFlowCtrlPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SuspectRepeatWorkFlowCtrlPlugin.class);
    /**
     * This page-cache key holds "true" once the user confirms; after that, later submits on this
     * page are not checked again.
     */
    private final String PAGECACHEKEY_CALLBACK = "SuspectRepeatWorkFlowCtrlPlugin_PageKey";
    private final String CALLBACKID = "SuspectRepeatWorkFlowCtrlPlugin_Callback";

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e instanceof BeforeSubmitCustomEventArgs) {
            // The flag set by closedCallBack stops the resubmission from reopening the form.
            String result = this.getPageCache().get(PAGECACHEKEY_CALLBACK);
            if (Boolean.parseBoolean(result)) {
                return;
            }
            BeforeSubmitCustomEventArgs be = (BeforeSubmitCustomEventArgs) e;
            String bizIdentifyKey = this.getPageCache().get("bizIdentifyKey");
            logger.info("业务标识-bizIdentifyKey:"+bizIdentifyKey);
            // Only pages whose cache marks this business key are checked; bizIdentifyKey and
            // billPageId must already be in the page cache.
            if ("NEED_FCS_CONFIRM_FORM".equals(bizIdentifyKey)) {
                String pageId = this.getPageCache().get("billPageId");
                IFormView billPageView = this.getView().getViewNoPlugin(pageId);
                IDataModel billPageModel = billPageView.getModel();
                // The bill's primary key is cast to Long.
                Long pkValue = (Long) billPageModel.getDataEntity().getPkValue();
                QFilter qFilter = new QFilter("billid", "=", pkValue);
                qFilter.and("confirm", "=", false);
                qFilter.and("ctrltype", "=", "landing");
                DynamicObjectCollection suspectBills = QueryServiceHelper.query("fcs_suspectbill",
                        "id,billid,billentity",
                        qFilter.toArray());
                // Every record here shares one billid, so the list repeats that id once per
                // unconfirmed record.
                List<Long> dealids = suspectBills.stream().map(s -> s.getLong("billid")).collect(Collectors.toList());
                if (dealids.size() > 0) {
                    logger.info("dealids" + dealids);
                    be.setCancel(true);
                    FormShowParameter parameter = new FormShowParameter();
                    String style = ParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(),
                            RequestContext.get().getOrgId(), "suspectconfirmstyle");
                    parameter.setFormId("fcs_suspectconfirm_f7");
                    parameter.getOpenStyle().setShowType(ShowType.Floating);
                    if ("detail".equals(style)) {
                        parameter.setFormId("fcs_suspectconfirm");
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    }
                    parameter.setCustomParam("billid", dealids);
                    // executeOperate is "workflow" here rather than a bill operation key.
                    parameter.setCustomParam("executeOperate", "workflow");
                    parameter.getCustomParams().put("billentity", suspectBills.get(0).getString("billentity"));
                    parameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID));
                    this.getView().showForm(parameter);
                }
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (null == e)
            return;

        String callBackId = e.getActionId();
        if (CALLBACKID.equals(callBackId)) {
            Object returnDataObject = e.getReturnData();
            if (null != returnDataObject) {
                Map<String, Object> returnData = SerializationUtils.fromJsonString(returnDataObject.toString(), Map.class);
                // Only "confirm" resumes the submit; any other result leaves it cancelled.
                if ("confirm".equals(returnData.get("operate"))) {
                    // Builds a submit event for this view with doSubmitTask set and fires it
                    // through the plugin proxy, so the task submit continues.
                    BeforeSubmitCustomEventArgsClosedCallBack args = new BeforeSubmitCustomEventArgsClosedCallBack(getView(), null, null, null);
                    args.setDoSubmitTask(true);
                    this.getPageCache().put(PAGECACHEKEY_CALLBACK, "true");
                    FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
                    proxy.fireCustomEvent(args);
                }
            }
        }
    }
}
