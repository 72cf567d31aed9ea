// Stand-in for the Kingdee platform's ListRowSelectAllEvent: all the rows of a list (the source) selected.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
