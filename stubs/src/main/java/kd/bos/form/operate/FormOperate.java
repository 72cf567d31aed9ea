// Stand-in for the Kingdee platform's FormOperate: a client operation of a form. The host gives it its view
// and entity (setView, setEntityId, initialize) and calls invoke: invokeOperation, which goes on only when
// beforeInvokeOperation says so, then afterInvokeOperation; the operation's own work is the platform's, here it
// just succeeds.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    private IFormView view;

    private String entityId;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The host runs the operation: invokeOperation, when beforeInvokeOperation lets it go on. */
    public OperationResult invoke() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        OperationResult opResult = invokeOperation();
        afterInvokeOperation(opResult);
        return opResult;
    }

    /** The operation's own work (the platform's): here it just succeeds. */
    protected OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    private Map<String, Object> opMeta = new HashMap<>();

    private Map<String, Object> parameter = new HashMap<>();

    /** The operation's metadata (key, type, parameter), handed in by the host. */
    public void initialize(Map<String, Object> opMeta) {
        this.opMeta = opMeta;
    }

    @Override
    public String getOperateKey() {
        return (String) opMeta.get("key");
    }

    public String getType() {
        return (String) opMeta.get("type");
    }

    /** The operation's name, from its metadata. */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        Object name = opMeta.get("name");
        return name instanceof kd.bos.dataentity.entity.LocaleString ? (kd.bos.dataentity.entity.LocaleString) name
                : new kd.bos.dataentity.entity.LocaleString(name == null ? "" : name.toString());
    }

    /** The parameters the operation was called with (the host's). */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    /** Called by the host after the operation's own work, with its result. */
    protected void afterInvokeOperation(OperationResult opResult) {
    }
}
