// Stand-in for the Kingdee platform's CustOpParameterPlugin: the plug-in of an operation's custom parameter
// dialog in the form designer. The designer hands the parameter to edit (custom param "parameter", text): it is
// shown when the data is bound, and on the OK button ("btnok") read back and returned to the designer.
package kd.bos.metadata.entity.operation;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class CustOpParameterPlugin extends AbstractFormPlugin {

    private CustOperationParameter parameter;

    protected abstract void showParameter(CustOperationParameter parameter);

    protected abstract void returnParameter(CustOperationParameter parameter);

    @Override
    public void afterBindData(EventObject e) {
        showParameter(getParameter());
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control && "btnok".equals(((Control) evt.getSource()).getKey())) {
            returnParameter(getParameter());
            getView().returnDataToParent(getParameter().getParameter());
        }
    }

    private CustOperationParameter getParameter() {
        if (parameter == null) {
            parameter = new CustOperationParameter();
            parameter.setParameter((String) getView().getFormShowParameter().getCustomParam("parameter"));
        }
        return parameter;
    }
}
