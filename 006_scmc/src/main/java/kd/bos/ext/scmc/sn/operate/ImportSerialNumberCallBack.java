/*
 * Shows whatever a closed child form returned as a success notification on the view that got the
 * event, doing nothing when it returned nothing.
 */
package kd.bos.ext.scmc.sn.operate;

import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

public class ImportSerialNumberCallBack implements ICloseCallBack {

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if(e.getReturnData() == null) {
			return;
		}
		IFormView view = e.getView();
		view.showSuccessNotification(e.getReturnData().toString(), 5000);	

	}

}
