/*
 * Tests the dialog plug-in that edits an operation's parameter. open() builds a
 * fcs_committobe_param view with the kept parameter as a JSON string in the custom parameter named
 * parameter, then runs afterBindData, which must put isneedpwd into the model. Clicking btnok must
 * return the edited model as compact JSON through the view's return data. A null parameter leaves
 * the field null.
 */
package kd.bos.ext.tmc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

class CommitToBeCusPluginTest {

    /** The form designer opens the operation's parameter dialog with the parameter kept so far. */
    private static FormView open(String parameter, CommitToBeCusPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_committobe_param");
        showParameter.setCustomParam("parameter", parameter);
        FormView view = new FormView(showParameter);
        plugin.setView(view);
        // The plug-in gets its view before afterBindData, the step in which the kept parameter
        // must reach the model.
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    @Test
    void theKeptParameterIsShownAndTheEditedOneReturned() {
        CommitToBeCusPlugin plugin = new CommitToBeCusPlugin();
        FormView view = open("{\"isneedpwd\":true}", plugin);
        assertEquals(true, view.getModel().getValue("isneedpwd"));

        view.getModel().setValue("isneedpwd", false);
        // The click's source is a Control keyed btnok. The expected return data is the edited
        // field written back as JSON with no spaces.
        plugin.click(new EventObject(new Control("btnok")));
        assertEquals("{\"isneedpwd\":false}", view.getReturnData());
    }

    @Test
    void aNewParameterStartsEmpty() {
        FormView view = open(null, new CommitToBeCusPlugin());

        assertNull(view.getModel().getValue("isneedpwd"));
    }
}
