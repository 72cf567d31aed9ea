// Stand-in for the Kingdee platform's IFormView: what a plug-in asks of the form it runs in.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    String getPageId();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int duration);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

    /** A confirmation no plug-in hears back. */
    default void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, null);
    }

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customVaule);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Sets whether the field is enabled on a row of its entry (-1: every row). */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    /** The view of an open page, by page id. */
    IFormView getView(String pageId);

    IFormView getParentView();

    void cacheFormShowParameter();

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    /** Updates a field's cell on a row of its entry. */
    void updateView(String key, int rowIndex);

    /** Makes controls built at runtime known to the view by their keys. */
    void createControlIndex(java.util.List<Control> controls);

    /** The entity of the form's data. */
    String getEntityId();

    /** Opens the url in the browser. */
    void openUrl(String url);

    void returnDataToParent(Object returnData);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void showOperationResult(OperationResult operationResult, String operateName);

    /** The main page the form opened in (null for the main page itself). */
    IFormView getMainView();

    /** Shows the file (uid, name, url, size, type) in the preview dialog. */
    void previewAttachment(Map<String, Object> fileInfo);

    /** Has the browser download the url. */
    void download(String url);

    void close();

    /** The view of an open page, its plug-ins not called. */
    default IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }
}
