/*
 * Passes the view and the entry name configured under "entryid" to the serial-number helper with
 * "checksnnumber", then runs the inherited operation.
 */
package kd.bos.ext.scmc.sn.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.sn.util.SerialNumberOpUtil;

public class ViewSerialNumberOp extends SerialNumberOp{
	@Override
	protected OperationResult invokeOperation() {
		String entryName=(String) mapParam.get("entryid");
		SerialNumberOpUtil.handleSNNumber(this.getView(), entryName, "checksnnumber");
		return super.invokeOperation();
	}

}
