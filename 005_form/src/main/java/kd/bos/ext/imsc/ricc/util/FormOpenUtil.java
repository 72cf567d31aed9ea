/*
 * Opens either the add-to-transfer-packet form or the fast-transfer form as a modal dialog over
 * the current view, passing the selected rows' primary keys and an entity number. Both public
 * methods delegate to openForm and differ only in the form id and the close-callback action id.
 * This lets the plugin named by pluginName tell which dialog has closed.
 */
package kd.bos.ext.imsc.ricc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 实施配置中心打开传输界面的工具类
 */
public class FormOpenUtil {

    private static final String RICC_ADDPACKET = "ricc_addpacket";
    private static final String RICC_FASTTRANSFER = "ricc_fasttransfer";
    private static final String ADD_PACKET_CLOSE = "addPacketClose";
    private static final String FAST_TRANSFER_CLOSE = "fastTransferClose";
    private static final String RICC_FORM_ID = "riccFormId";

    /**
     * 打开添加到传输包界面
     *
     * @param entityNumber 数据的实体标识，为空时取当前页面的riccFormId参数
     */
    public static void openAddPacketForm(ListSelectedRowCollection selectedRows, String parentPageId, String entityNumber,
                                         IFormView view, String pluginName) {
        openForm(RICC_ADDPACKET, ADD_PACKET_CLOSE, selectedRows, parentPageId, entityNumber, view, pluginName);
    }

    /**
     * 打开快速传输界面
     *
     * @param entityNumber 数据的实体标识，为空时取当前页面的riccFormId参数
     */
    public static void openAddTransferForm(ListSelectedRowCollection selectedRows, String parentPageId, String entityNumber,
                                           IFormView view, String pluginName) {
        openForm(RICC_FASTTRANSFER, FAST_TRANSFER_CLOSE, selectedRows, parentPageId, entityNumber, view, pluginName);
    }

    private static void openForm(String formId, String actionId, ListSelectedRowCollection selectedRows, String parentPageId,
                                 String entityNumber, IFormView view, String pluginName) {
        // Keys keep the order of the selected rows; an empty selection still opens the form, with
        // an empty key list.
        List<Object> pkIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            pkIds.add(row.getPrimaryKeyValue());
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(parentPageId);
        // Only a null entityNumber makes the code fall back to the current form's riccFormId
        // custom parameter; any other value is passed through unchanged.
        showParameter.setCustomParam("entitynumber",
                entityNumber != null ? entityNumber : view.getFormShowParameter().getCustomParam(RICC_FORM_ID));
        showParameter.setCustomParam("pkids", pkIds);
        // On close, the dialog calls back into pluginName with addPacketClose or fastTransferClose
        // as the action id, so that plugin can branch on which form closed.
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
        view.showForm(showParameter);
    }
}
