// Stand-in for the Kingdee platform's ClientViewProxy: what the server asks of a page's client: the actions added
// (addAction, kept in order for the host to read) and control method calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Object[]> actions = new ArrayList<>();

    private final List<Object[]> controlMethodCalls = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new Object[]{actionName, param});
    }

    /** The actions added, each {action name, parameter}. */
    public List<Object[]> getActions() {
        return actions;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        controlMethodCalls.add(new Object[]{key, methodName, args});
    }

    public List<Object[]> getControlMethodCalls() {
        return controlMethodCalls;
    }
}
