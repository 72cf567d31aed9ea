// Stand-in for the Kingdee platform's IClientViewProxy: the calls a control makes on its client-side counterpart.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    /** Adds an action for the client to run, with its parameter. */
    void addAction(String actionName, Object param);
}
