// Stand-in for the Kingdee platform's FormViewPluginProxy: a form's plug-ins as one. It keeps the custom events
// fired on the form (getFiredEvents) and hands them to the plug-ins added (the host's).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CustomEventArgs;

public class FormViewPluginProxy {

    private final List<AbstractFormPlugin> plugIns = new ArrayList<>();

    private final List<CustomEventArgs> firedEvents = new ArrayList<>();

    public void fireCustomEvent(CustomEventArgs e) {
        firedEvents.add(e);
        for (AbstractFormPlugin plugIn : plugIns) {
            plugIn.customEvent(e);
        }
    }

    public List<CustomEventArgs> getFiredEvents() {
        return firedEvents;
    }
}
