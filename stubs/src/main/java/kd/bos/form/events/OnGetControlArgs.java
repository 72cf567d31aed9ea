// Stand-in for the Kingdee platform's OnGetControlArgs: the view asks for the control of a key a plug-in may build.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;

    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
