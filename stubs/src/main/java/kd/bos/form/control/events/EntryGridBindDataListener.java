// Stand-in for the Kingdee platform's EntryGridBindDataListener: hears an entry grid being bound to its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent event);
}
