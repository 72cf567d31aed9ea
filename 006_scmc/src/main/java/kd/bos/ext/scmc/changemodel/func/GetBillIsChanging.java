/*
 * Expression function that takes a bill id and an entity number and answers whether that bill's
 * change status, looked up through ChangeLogHelper.getChangeStatus, is one of B, B1 or B2.
 */
package kd.bos.ext.scmc.changemodel.func;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;

/*
 * GetBillIsChanging(billid,entitynumber)
 * 单据是否为变更发起态
 */
public class GetBillIsChanging implements BOSUDFunction {

	@Override
	public BOSUDFunction getInstance(ExpressionContext expContext) {
		return new GetBillIsChanging();
	}

	@Override
	public String getName() {
		return "GetBillIsChanging";
	}

	@Override
	public Boolean call(Object... objects) {
		// The error text is built before the check so that it can echo the received arguments;
		// null arguments or any count other than two throw it, and the second argument must be a
		// String.
		StringBuilder message=new StringBuilder();
		message.append(getName());
		message.append(Arrays.toString(objects));
		message.append(ResManager.loadKDString("函数参数配置异常","FunctionConfigErro","bos-ext-scmc",new Object[0]));
		if(objects==null||objects.length!=2) {
			throw new KDBizException(message.toString());
		}
		
		Object pkId=objects[0];
		Object formId=objects[1];
		
		String status=ChangeLogHelper.getChangeStatus((String)formId, pkId);
		if(!"B".equals(status)&&!"B1".equals(status)&&!"B2".equals(status)) {
			return false;
		}
		return true;
	}

	
}
