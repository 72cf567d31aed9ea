// Stand-in for the Kingdee platform's AbstractPrintPlugin: a print plug-in, with its data hooks.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
