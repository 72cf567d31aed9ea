// Stand-in for the Kingdee platform's ListRowClickEvent: a click on a row of a list (the source).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ListRowClickEvent(Object source) {
        super(source);
    }
}
