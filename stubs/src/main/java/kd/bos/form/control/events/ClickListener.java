// Stand-in for the Kingdee platform's ClickListener.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
