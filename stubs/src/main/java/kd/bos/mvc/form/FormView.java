// Stand-in for the Kingdee platform's FormView: holds the show parameter, the data model (a new object of the
// form's entity) and the form's controls (addControl: the host's, from the form's metadata), and keeps what a
// plug-in asks of it (forms shown, notifications by kind, confirmations, visible and enabled controls) for
// the host to read back. Its page cache, the pages open in the session (by page id; the parent page is one of
// them), the operations invoked through it, control metadata updates, form actions sent and the operation result
// shown are kept too.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.form.IClientViewProxy;

public class FormView extends ClientViewProxy implements IFormView, IFormController, IClientViewProxy {

    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();

    private final IPageCache pageCache = new PageCache();

    private final List<String> invokedOperations = new ArrayList<>();

    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    private final List<IFormView> formActionsSent = new ArrayList<>();

    private int viewUpdated;

    private final FormShowParameter formShowParameter;

    private final IDataModel model;

    private final Map<String, Control> controls = new HashMap<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final Map<String, List<String>> notifications = new HashMap<>();

    private final List<ConfirmCallBackListener> confirmCallBacks = new ArrayList<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Boolean> enable = new HashMap<>();

    public FormView(FormShowParameter formShowParameter) {
        this(formShowParameter, null);
    }

    /** A view with the given data model (a bill view's); null: a new object of the form's entity. */
    protected FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model != null ? model
                : new FormDataModel(BusinessDataServiceHelper.newDynamicObject(formShowParameter.getFormId()));
        PAGES.put(formShowParameter.getPageId(), this);
    }

    @Override
    public void createControlIndex(List<Control> controls) {
        for (Control control : controls) {
            addControl(control);
        }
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

    private final List<String> confirmCustomValues = new ArrayList<>();

    /** A confirmation with its detail, buttons and the value handed back with the answer. */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customVaule) {
        showConfirm(msg, options, callBack);
        confirmCustomValues.add(customVaule);
    }

    /** The values handed back with the answers to the confirmations, oldest first. */
    public List<String> getConfirmCustomValues() {
        return confirmCustomValues;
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

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            this.enable.put(rowIndex < 0 ? key : key + "#" + rowIndex, enable);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The view's services: its page cache, data model and controller (the view itself); null for another class. */
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass.isInstance(pageCache)) {
            return serviceClass.cast(pageCache);
        }
        if (serviceClass == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return serviceClass.cast(pluginProxy);
        }
        if (serviceClass.isInstance(model)) {
            return serviceClass.cast(model);
        }
        return serviceClass.isInstance(this) ? serviceClass.cast(this) : null;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return getView(formShowParameter.getParentPageId());
    }

    /** Keeps the show parameter for the page's next requests: it stays in memory here. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** Invokes an operation of the form: the platform's pipeline; here it is kept and succeeds. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    @Override
    public void updateView() {
        viewUpdated++;
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public String getEntityId() {
        return getModel().getDataEntityType().getName();
    }

    private final List<String> openedUrls = new ArrayList<>();

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    /** The urls a plug-in opened, in order. */
    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    private Object returnData;

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** What a plug-in returned to the parent form; null when it returned nothing. */
    public Object getReturnData() {
        return returnData;
    }

    public int getViewUpdated() {
        return viewUpdated;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    /** The metadata a plug-in updated on a control; null when it never did. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActionsSent.add(view);
    }

    public List<IFormView> getFormActionsSent() {
        return formActionsSent;
    }

    private final java.util.Map<String, kd.bos.dataentity.OperateOption> invokedOptions = new java.util.HashMap<>();

    /** Invokes an operation with its option: kept (getInvokedOperations, getInvokedOption) and succeeds. */
    @Override
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        invokedOptions.put(operateKey, option);
        return invokeOperation(operateKey);
    }

    public kd.bos.dataentity.OperateOption getInvokedOption(String operateKey) {
        return invokedOptions.get(operateKey);
    }

    private OperationResult shownOperationResult;

    @Override
    public void showOperationResult(OperationResult operationResult, String operateName) {
        shownOperationResult = operationResult;
    }

    /** The operation result a plug-in showed last; null when it showed none. */
    public OperationResult getShownOperationResult() {
        return shownOperationResult;
    }

    private final List<Object[]> controlMethodCalls = new ArrayList<>();

    private final kd.bos.form.plugin.FormViewPluginProxy pluginProxy = new kd.bos.form.plugin.FormViewPluginProxy();

    /** The main page: the root page of the show parameter, when it is open and not this one. */
    @Override
    public IFormView getMainView() {
        IFormView root = getView(formShowParameter.getRootPageId());
        return root == this ? null : root;
    }

    @Override
    public void previewAttachment(Map<String, Object> fileInfo) {
    }

    @Override
    public void download(String url) {
    }

    @Override
    public void close() {
    }

    /** A control's call on the client: kept as {key, method name, args} (getControlMethodCalls). */
    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        controlMethodCalls.add(new Object[]{key, methodName, args});
    }

    public List<Object[]> getControlMethodCalls() {
        return controlMethodCalls;
    }
}
