// Stand-in for the Kingdee platform's FormOperate: a client operation of a form. The host gives it its view
// and entity (setView, setEntityId) and calls invokeOperation, which goes on only when beforeInvokeOperation
// says so; the operation's own work is the platform's, here it just succeeds.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {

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

    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        result.setSuccess(beforeInvokeOperation(result));
        return result;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }
}
