/*
 * Runs a home page that guides an administrator through setting up the application and records
 * when setup is done. When the model is created it fills in the step descriptions. Clicking a step
 * label opens the matching settings form or list in a new main tab. Setup counts as finished when
 * any ricc_initcheck record exists, and setVisible then switches the page between its step layout
 * and its finished layout. The start button needs an admin user and an existing ricc_initconfig
 * record, plus either a ricc_destaccount record or a confirmed prompt, before saveDataToInitCheck
 * writes the marker record.
 */
package kd.bos.ext.imsc.ricc.form.other;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HomePagePlugin extends AbstractFormPlugin {

    /**
     * The two icon buttons toggle the step panel. setVisible always shows one of them and hides
     * the other.
     */
    private static final String HIDE_VECTOR_KEY = "hidevectorap";
    private static final String SHOW_VECTOR_KEY = "showvectorap";
    private static final String INIT_STEP_PANEL = "initsteppanelap";

    private static final String START_INIT_BTN = "startinit";
    private static final String BEFORE_OPERATE_TIPS = "beforeoperatetips";
    private static final String AFTER_OPERATE_TIPS = "afteroperatetips";

    /**
     * These label keys are also the case values in openNewForm, so a renamed key must change in
     * both places.
     */
    private static final String PARAMS_SETTING = "paramssetting";
    private static final String THIRD_APPLY = "thirdapply";
    private static final String CONN_DATACENTER = "conndatacenter";
    private static final String SYSN_SCHEME_SETTING = "sysnschemesetting";

    private static final String RICC_INITCHECK = "ricc_initcheck";
    private static final String RICC_INITCONFIG = "ricc_initconfig";

    private static final String OPEN_API_RDAPPS = "third_app";
    private static final String RICC_SCHEMECONFIG = "ricc_schemeconfig";
    private static final String RICC_DESTACCOUNT = "ricc_destaccount";

    /**
     * Must match the check in confirmCallBack, or the confirmed prompt will never save the init
     * record.
     */
    private static final String DATACENTRE_CALLBACKID = "dataCenterCallbackId";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Each key must exist on the form; getControl is cast straight to Button or Label and used
        // without a null check.
        Button hideVectorIcon = this.getControl(HIDE_VECTOR_KEY);
        Button showVectorIcon = this.getControl(SHOW_VECTOR_KEY);
        hideVectorIcon.addClickListener(this);
        showVectorIcon.addClickListener(this);

        Label paramssetting = this.getControl(PARAMS_SETTING);
        paramssetting.addClickListener(this);
        Label thirdApply = this.getControl(THIRD_APPLY);
        thirdApply.addClickListener(this);
        Label connDataCenter = this.getControl(CONN_DATACENTER);
        connDataCenter.addClickListener(this);
        Label sysnSchemeSetting = this.getControl(SYSN_SCHEME_SETTING);
        sysnSchemeSetting.addClickListener(this);

        // The start button sits on the toolbar, so its clicks arrive through itemClick and not
        // through click.
        this.addItemClickListeners("toolbar");
    }

    @Override
    public void afterBindData(final EventObject e)
    {
        super.afterBindData(e);
        // Runs on every bind. A null key selects the full layout switch, so an already finished
        // setup opens in the finished layout.
        boolean hasFinishedInit = hasDataCheck(RICC_INITCHECK);
        this.setVisible(hasFinishedInit, null);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        setInitStepsDec();
    }

    private void setInitStepsDec() {
        // Each step gets a short marker line and a longer description, written into model fields
        // with matching names.
        String paramsSettingDec1 = "\n" + ResManager.loadKDString("    ★必须设置", "HomePagePlugin_5", "bos-ext-imsc");
        String paramsSettingDec2 = ResManager.loadKDString("系统参数设置是权限和业务控制逻辑的基础。", "HomePagePlugin_6", "bos-ext-imsc")
                + "\r" + ResManager.loadKDString("在线传输需要在目标数据中心（非当前环境）的参数设置中配置第三方应用token密钥。", "HomePagePlugin_12", "bos-ext-imsc");
        this.getModel().setValue("paramssettingdec1", paramsSettingDec1);
        this.getModel().setValue("paramssettingdec2", paramsSettingDec2);

        String thirdApplyDec1 = "\n" + ResManager.loadKDString("    ☆按需设置，在线传输需设置", "HomePagePlugin_7", "bos-ext-imsc");
        String thirdApplyDec2 = ResManager.loadKDString("在线传输需在目标数据中心环境（非当前环境）启用第三方应用（编码为ricc，出厂禁用）。", "HomePagePlugin_8", "bos-ext-imsc");
        this.getModel().setValue("thirdapplydec1", thirdApplyDec1);
        this.getModel().setValue("thirdapplydec2", thirdApplyDec2);

        // Reuses resource HomePagePlugin_7, so this marker shows the same text as the third-party
        // step.
        String connDataCenterDec1 = "\n" + ResManager.loadKDString("    ☆按需设置，在线传输需设置", "HomePagePlugin_7", "bos-ext-imsc");
        String connDataCenterDec2 = ResManager.loadKDString("配置当前环境可以传输的目标数据中心，用于传输包在线传输和集成同步功能。", "HomePagePlugin_9", "bos-ext-imsc");
        this.getModel().setValue("conndatacenterdec1", connDataCenterDec1);
        this.getModel().setValue("conndatacenterdec2", connDataCenterDec2);

        String syncSchemeSettingDec1 = "\n" + ResManager.loadKDString("    ☆按需设置，集成同步需设置", "HomePagePlugin_10", "bos-ext-imsc");
        String syncSchemeSettingDec2 = ResManager.loadKDString("初始化集成服务连接和方案，使用集成同步功能环境需要1个集成服务云连接许可。", "HomePagePlugin_11", "bos-ext-imsc");
        this.getModel().setValue("syncschemesettingdec1", syncSchemeSettingDec1);
        this.getModel().setValue("syncschemesettingdec2", syncSchemeSettingDec2);
    }

    @Override
    public void click(final EventObject evt)
    {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String operateKey = control.getKey();
        // Clicking the hide icon calls setVisible(true, HIDE_VECTOR_KEY), which shows the show
        // icon and hides the hide icon and the step panel. The show icon does the reverse.
        if (HIDE_VECTOR_KEY.equals(operateKey))
            setVisible(true, HIDE_VECTOR_KEY);
        else if (SHOW_VECTOR_KEY.equals(operateKey))
            setVisible(false, SHOW_VECTOR_KEY);
        else if (PARAMS_SETTING.equals(operateKey) || THIRD_APPLY.equals(operateKey)
                || CONN_DATACENTER.equals(operateKey) || SYSN_SCHEME_SETTING.equals(operateKey)) {
            openNewForm(operateKey);
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String clickBtnKey = evt.getItemKey();
        if (START_INIT_BTN.equals(clickBtnKey)) {
            // Checking again first means a second click never writes a second marker record; it
            // just reports success and switches the layout.
            boolean hasFinishedInit = hasDataCheck(RICC_INITCHECK);
            if (hasFinishedInit) {
                this.setVisible(true, START_INIT_BTN);
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "HomePagePlugin_0", "bos-ext-imsc"),3000);
                return;
            }
            // Admin rights are only checked when setup is not yet finished.
            boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            if (isAdmin) {
                this.checkInitFinish();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("您不是管理员，没有操作权限！", "HomePagePlugin_1", "bos-ext-imsc"));
            }
        }
    }

    private boolean hasDataCheck(String entityName) {
        // An id that is not null matches every row, so exists is true as soon as the entity has at
        // least one record.
        QFilter qFilter = new QFilter("id", "!=", null);
        return QueryServiceHelper.exists(entityName, qFilter.toArray());
    }

    private void setVisible(boolean visible, String operateKey) {
        // A null key and the start button share one layout: with visible true, the show icon and
        // the after tips appear, and the hide icon, step panel, before tips and start button are
        // hidden.
        if (operateKey == null || START_INIT_BTN.equals(operateKey)) {
            getView().setVisible(visible, new String[] { SHOW_VECTOR_KEY, AFTER_OPERATE_TIPS });
            getView().setVisible(!visible, new String[] { HIDE_VECTOR_KEY, INIT_STEP_PANEL, BEFORE_OPERATE_TIPS, START_INIT_BTN });
        } else if (HIDE_VECTOR_KEY.equals(operateKey) || SHOW_VECTOR_KEY.equals(operateKey)) {
            getView().setVisible(visible, new String[] { SHOW_VECTOR_KEY });
            getView().setVisible(!visible, new String[] { HIDE_VECTOR_KEY , INIT_STEP_PANEL});
        }
    }

    private void openNewForm(String clickKey) {
        // Fetched on each label click and passed to buildNewPageId so that the tab's page id can
        // follow the app menu entry.
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId("ricc");

        FormShowParameter formShowParameter = null;
        switch(clickKey) {
            case PARAMS_SETTING:
                // Both config steps open a single bill form. The third-party and data center steps
                // open lists through listShowParameter.
                formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(RICC_INITCONFIG);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setPageId(buildNewPageId(menus, RICC_INITCONFIG));
                break;
            case THIRD_APPLY:
                formShowParameter = listShowParameter(OPEN_API_RDAPPS);
                formShowParameter.setPageId(buildNewPageId(menus, OPEN_API_RDAPPS));
                break;
            case CONN_DATACENTER:
                formShowParameter = listShowParameter(RICC_DESTACCOUNT);
                formShowParameter.setPageId(buildNewPageId(menus, RICC_DESTACCOUNT));
                break;
            case SYSN_SCHEME_SETTING:
                formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(RICC_SCHEMECONFIG);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setPageId(buildNewPageId(menus, RICC_SCHEMECONFIG));
                break;
            // Any other key leaves the parameter null, so no form is shown.
            default:
                break;
        }

        if (formShowParameter != null) {
            // Links the new tab to this page as its parent.
            formShowParameter.setParentPageId(getView().getPageId());
            getView().showForm(formShowParameter);
        }
    }

    /**
     * Builds the page id from the first menu whose form id matches, as the menu id followed by
     * this page's root page id. For example, if no menu matches ricc_destaccount, the result is
     * "ricc_destaccount" followed by the root page id.
     */
    private String buildNewPageId(List<AppMenuInfo> menus, String formId) {
        String rootPageId = getView().getFormShowParameter().getRootPageId();
        StringBuilder newPageId = new StringBuilder();
        for (AppMenuInfo menuInfo : menus) {
            if (formId.equals(menuInfo.getFormId())) {
                newPageId.append(menuInfo.getId());
                newPageId.append(rootPageId);
                // Stops at the first match, so a later menu for the same form is ignored.
                break;
            }
        }
        // No matching app menu: fall back to the form id
        if (newPageId.length() <= 0) {
            newPageId.append(formId);
            newPageId.append(rootPageId);
        }
        return newPageId.toString();
    }


    private void checkInitFinish() {
        // Steps are checked in order: without a parameter record, the user gets a tip and nothing
        // is saved.
        boolean initconfigCheck = hasDataCheck(RICC_INITCONFIG);
        if (!initconfigCheck) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在基础设置-参数设置中完成系统初始化设置。", "HomePagePlugin_2", "bos-ext-imsc"),3000);
            return;
        }
        // Without a data center record the user must confirm first, and saving then happens in
        // confirmCallBack. With one, the marker record is saved at once.
        boolean connDataCenterCheck = hasDataCheck(RICC_DESTACCOUNT);
        if (!connDataCenterCheck) {
            dataCenterComfirm();
        } else {
            saveDataToInitCheck();
        }
    }

    private void dataCenterComfirm() {
        String msg = ResManager.loadKDString("未设置连接数据中心，仅能通过离线下载上传补丁包方式进行传输，请确认是否完成初始化？", "HomePagePlugin_3", "bos-ext-imsc");
        // The save only happens later if the prompt closes with a Yes result; any other result
        // leaves setup unfinished and the button still visible.
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(DATACENTRE_CALLBACKID, this);
        this.getView().showConfirm(msg, options, callBack);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Other confirm prompts on this form also reach this callback, so they are filtered out by
        // id.
        if ( DATACENTRE_CALLBACKID.equals(evt.getCallBackId())) {
            MessageBoxResult messageboxResult = evt.getResult();
            if (MessageBoxResult.Yes.equals(messageboxResult)) {
                saveDataToInitCheck();
            }
        }
    }

    private void saveDataToInitCheck() {
        DynamicObject initCheckObject = BusinessDataServiceHelper.newDynamicObject(RICC_INITCHECK);
        // Stores the current time in epoch milliseconds, together with the current user as
        // creator.
        initCheckObject.set("initdatetime", System.currentTimeMillis());
        initCheckObject.set("creator", RequestContext.get().getCurrUserId());
        Object[] operateResult = SaveServiceHelper.save(new DynamicObject[] { initCheckObject });
        // A non-empty save result counts as success and switches to the finished layout, just as
        // afterBindData does when a record already exists.
        if (operateResult.length > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "HomePagePlugin_0", "bos-ext-imsc"), 3000);
            this.setVisible(true, START_INIT_BTN);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("初始化失败,请重新初始化！", "HomePagePlugin_4", "bos-ext-imsc"));
        }
    }

    private ListShowParameter listShowParameter(String formId) {
        // Lists open through the generic bos_list form, with the target entity passed as the bill
        // form id, in a new main tab.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(formId);
        return listShowParameter;
    }
}
