// Stand-in for the Kingdee platform's BillView: a FormView of a bill, whose model is a BillModel of the bill the
// show parameter names (its pkId).
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(BillShowParameter billShowParameter) {
        super(billShowParameter, new BillModel(billShowParameter.getFormId(), billShowParameter.getPkId()));
    }
}
