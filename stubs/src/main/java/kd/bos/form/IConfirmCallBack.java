// Stand-in for the Kingdee platform's IConfirmCallBack: what hears the answer to a confirmation.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {

    void confirmCallBack(MessageBoxClosedEvent e);
}
