// Stand-in for the Kingdee platform's ICloseCallBack: what hears that a form it opened was closed.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent evt);
}
