// Stand-in for the Kingdee platform's FormView: holds the show parameter, the data model (a new object of the
// form's entity) and the form's controls (addControl: the host's, from the form's metadata), and keeps what a
// plug-in asks of it (forms shown, notifications by kind, confirmations, visible and enabled controls) for
// the host to read back.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    private final IDataModel model;

    private final Map<String, Control> controls = new HashMap<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final Map<String, List<String>> notifications = new HashMap<>();

    private final List<ConfirmCallBackListener> confirmCallBacks = new ArrayList<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Boolean> enable = new HashMap<>();

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.model = new FormDataModel(BusinessDataServiceHelper.newDynamicObject(formShowParameter.getFormId()));
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showTipNotification(String msg) {
        notify("tip", msg);
    }

    @Override
    public void showTipNotification(String msg, int duration) {
        notify("tip", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notify("success", msg);
    }

    @Override
    public void showSuccessNotification(String msg, int duration) {
        notify("success", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notify("error", msg);
    }

    private void notify(String kind, String msg) {
        notifications.computeIfAbsent(kind, k -> new ArrayList<>()).add(msg);
    }

    /** The notifications of a kind (tip, success, error, confirm), oldest first. */
    public List<String> getNotifications(String kind) {
        return notifications.getOrDefault(kind, new ArrayList<>());
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        notify("confirm", msg);
        confirmCallBacks.add(callBack);
    }

    public List<ConfirmCallBackListener> getConfirmCallBacks() {
        return confirmCallBacks;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Whether a plug-in made the control visible; null when it never said. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    /** Whether a plug-in enabled the control; null when it never said. */
    public Boolean isEnable(String key) {
        return enable.get(key);
    }
}
