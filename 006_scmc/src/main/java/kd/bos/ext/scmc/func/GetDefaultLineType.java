/*
 * Expression function that turns a business type ID into its default line type object through a
 * remote service. It returns null for a missing or zero ID, or when the service finds no default.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GetDefaultLineType implements BOSUDFunction {

    @Override
    public String getName() {
        return "GetDefaultLineType";
    }

    /**
     * args:业务类型
     */
    public Object call(Object... args) {

        StringBuilder errorMessage = new StringBuilder();
        // The message is built before the length check so that the exception shows the function
        // name and the arguments that arrived.
        errorMessage.append(getName()).append(Arrays.toString(args))
                .append(ResManager.loadKDString("函数参数配置异常", "FunctionConfigErro", "bos-ext-scmc"));

        if (args == null || args.length < 1) {

            throw new KDBizException(errorMessage.toString());
        }
        // Only the first argument is read, and it must be a Long or the cast fails. Any further
        // arguments are ignored.
        Long biztype = (Long)args[0];
        if (biztype == null || biztype.equals(0L)) {
            return null;
        }
        DynamicObject lineType =
            (DynamicObject)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService",
                "getDefaultLineTypeObject", new Object[] {biztype});

        if (lineType != null) {
            return lineType;
        }
        return null;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext ec) {
        return new GetDefaultLineType();
    }

}
