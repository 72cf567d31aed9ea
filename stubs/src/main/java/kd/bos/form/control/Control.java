// Stand-in for the Kingdee platform's Control: a control of a form, by key; click() is the user's click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class Control {

    protected String key;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    /** A control the host builds from the form's metadata: it sets the key and the view. */
    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void click() {
        for (ClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
    }

    protected IFormView view;

    /** Where the control's calls to the client go: the view's client proxy. */
    protected IClientViewProxy clientViewProxy;

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
        this.clientViewProxy = view.getService(IClientViewProxy.class);
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
