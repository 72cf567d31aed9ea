// Stand-in for the Kingdee platform's AbstractListPlugin: a form plug-in of a list, with the list's events.
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void listRowClick(kd.bos.list.events.ListRowClickEvent evt) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }
}
