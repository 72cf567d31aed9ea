// Stand-in for the Kingdee platform's IBillView: the view of a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    /** The entity of the bill the view shows. */
    default String getEntityId() {
        return getFormShowParameter().getFormId();
    }
}
