/*
 * Before the form operation runs, checks the AI licence, confirms the current bill is already
 * saved and finds the text difference analysis plan bound to the current entity. Only then does it
 * open the cvp_tda_info form as a modal dialog at 90% of the window. The dialog receives the plan
 * id, the bill's name, number and primary key, the page id, and the base and compare file
 * parameters copied from the current view. Any failed check, or any exception, shows a tip and
 * returns false, so the operation continues only after the dialog has been requested.
 */
package kd.bos.ext.ai.cvp.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.ai.cvp.utils.AiLicenseUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 利用实体操作调起列表开始进行差异分析
 */
public class TdaEntityOperate extends FormOperate {

    private static Log LOGGER = LogFactory.getLog(TdaEntityOperate.class);

    private static final String FORM_ID = "cvp_tda_info";// 表单标识
    private static final String PAGE_ID = "pageId";
    private static final String BILL_ID = "billid";
    private static final String KEY_BASE_FILE = "baseFile";
    private static final String KEY_COMPARE_FILE = "compareFile";
    private static final String ACTION_TYPE = "tda_operate_type";
    private static final String ACTION_TYPE_VALUE_CREATE_TASK = "tda_create_task";
    private static final String KEY_TDA_BILL_NUMBER = "tda_bill_number";
    private static final String KEY_TDA_PLAN_ID = "tda_plan_id";
    private static final String KEY_TDA_BILL_NAME = "tda_bill_name";
    private static final String TDA_ENTITY_KEY = "cvp_tda_plan";

    private static final String BUSINESSO_BJECT = "businessobject";

    /**
     * 前置事件
     * 传递一个基准文件 和 比对文件的id集合 字符串让其上传到比对列表 进行比对
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // Nothing runs unless the base pre-check passes; every path that does not reach showForm
        // ends in the final return false.
        if (super.beforeInvokeOperation(result)) {
            try {

                // 授权校验
                if (!AiLicenseUtils.validLicenseNew(this.getView())) {
                    // A failed licence check stops the operation before any database query.
                    return false;
                }

                // 所选单据主键ID
                Object billId = this.getView().getModel().getDataEntity().getPkValue();// 当前页面单据
                // 当前实体标识
                String entityKey = this.getEntityId();
                // 判断上面二者 或查询数据库

                // 如果当前没有保存 页面会选择活的不正确
                boolean billExist = QueryServiceHelper.exists(entityKey, billId);
                // exists looks the primary key up in the database, so a new bill that is still
                // unsaved is rejected here even though the page already holds a key value.
                if (!billExist) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前单据内容未保存，请先保存", "TdaEntityOperate_1", "bos-ext-ai"));
                    return false;
                }

                //先获取到当前实体的勾选信息 从方案中获取信息,拿到差异分析方案ID
                QFilter planFilter = new QFilter(BUSINESSO_BJECT, "=", this.getEntityId());
                // The plan is matched on its businessobject field equal to the current entity id,
                // and only id and number are read.
                DynamicObject tdaPlanObj = QueryServiceHelper.queryOne(TDA_ENTITY_KEY, "id,number",
                        new QFilter[]{planFilter});
                // A plan row whose id is 0 is treated the same as no plan at all.
                if (tdaPlanObj == null || tdaPlanObj.getLong("id") == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("未配置差异分析方案，请先配置", "TdaEntityOperate_2", "bos-ext-ai"));
                    return false;
                }
                //如果有就通过方案ID进行调用去进行动作
                long planIdObj = tdaPlanObj.getLong("id");
                // 创建类型
                String actionTypeValue = ACTION_TYPE_VALUE_CREATE_TASK;

                // baseFile and compareFile are read from this view's own custom parameters and
                // forwarded unchanged to the dialog.
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String baseFileStr = (String) formShowParameter.getCustomParam(KEY_BASE_FILE);
                String compareFileStr = (String) formShowParameter.getCustomParam(KEY_COMPARE_FILE);

                IDataModel model = this.getView().getModel();

                FormShowParameter formShow = new FormShowParameter();
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("90%");
                styleCss.setHeight("90%");
                formShow.setFormId(FORM_ID);
                formShow.setCustomParam(BUSINESSO_BJECT, this.getEntityId());    // 所属实体
                String billNameProp;//当前单据名称
                // The name may be multilingual (OrmLocaleValue), in which case the current
                // locale's text is used; any other value goes through String.valueOf, so null
                // becomes "null". An entity without a name property throws, and the name falls
                // back to an empty string.
                try {
                    Object billNameObj = model.getValue("name");
                    if (billNameObj instanceof OrmLocaleValue) {
                        billNameProp = ((OrmLocaleValue) billNameObj).getLocaleValue();
                    } else {
                        billNameProp = String.valueOf(billNameObj);
                    }
                } catch (Exception e) {
                    billNameProp = "";
                    LOGGER.info("该单据无名称name属性");
                }
                String billNumberProp = "";//当前单据编码
                // The empty default stays when the entity has no number property; a null number
                // becomes the text "null".
                try {
                    billNumberProp = String.valueOf(model.getValue("number"));
                } catch (Exception e) {
                    LOGGER.info("该单据无编码number属性");
                }
                // When the key cannot be read, the dialog receives the string "0".
                Object billId2 = 0;
                try {
                    billId2 = model.getDataEntity().getPkValue();
                } catch (Exception e) {
                    LOGGER.info("该单据无主键信息PkValue属性");
                }
                formShow.setCustomParam(KEY_TDA_BILL_NAME, billNameProp);
                formShow.setCustomParam(KEY_TDA_BILL_NUMBER, billNumberProp);
                // The plan id is passed as a long, while the bill id below is passed as a string.
                formShow.setCustomParam(KEY_TDA_PLAN_ID, planIdObj);
                formShow.setCustomParam(BILL_ID, String.valueOf(billId2));
                formShow.setCustomParam(ACTION_TYPE, actionTypeValue);// 下拉框的值
                formShow.setCustomParam(KEY_BASE_FILE, baseFileStr);
                formShow.setCustomParam(KEY_COMPARE_FILE, compareFileStr);
                formShow.setCustomParam(PAGE_ID, this.getView().getPageId());
                // Modal display combined with the 90% width and height style set above.
                formShow.getOpenStyle().setShowType(ShowType.Modal);// 模态框的情况
                formShow.getOpenStyle().setInlineStyleCss(styleCss);

                this.getView().showForm(formShow);
                return true;
            } catch (Exception e) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("文本差异分析比对异常", "TdaEntityOperate_3", "bos-ext-ai"));
                LOGGER.error("TDA-文本差异分析-showForm,操作异常: " + e.getMessage(), e);
            }
        }
        return false;
    }


}
