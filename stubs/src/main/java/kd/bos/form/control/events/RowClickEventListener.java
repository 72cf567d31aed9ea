// Stand-in for the Kingdee platform's RowClickEventListener: hears the row clicks of an entry control.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
