/*
 * Expression function that finds the default business type object for a bill type by calling a
 * remote service. It returns null when the bill type or calling form is missing, or when the
 * service finds no default. getInstance creates a fresh instance on every call, so no state
 * carries over between evaluations.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GetDefaultBizType implements BOSUDFunction {

    @Override
    public String getName() {
        return "getDefaultBizType";
    }

    /**
     * args:单据类型ID，发起单据@billFormId，辅助参数（子类型处理）
     */
    public Object call(Object... args) {

        StringBuilder errorMessage = new StringBuilder();
        // The message holds the function name and the raw arguments. Arrays.toString gives "null"
        // for a null args array, so building the message before the null check does not throw.
        errorMessage.append(getName()).append(Arrays.toString(args))
                .append(ResManager.loadKDString("函数参数配置异常", "FunctionConfigErro", "bos-ext-scmc"));

        if (args == null || args.length < 3) {
            throw new KDBizException(errorMessage.toString());
        }

        // The casts fail with ClassCastException if the formula passes other types, and a bill
        // type of 0 counts as unset.
        Long billtype = (Long)args[0];
        String formid = (String)args[1];
        String paramFormId = (String)args[2];
        if (billtype == null || billtype.equals(0L) || formid == null) {
            return null;
        }

        // With no parameter form given, it is taken from the calling form's prefix: formid
        // "pm_order" gives "pm_billtypeparameter". A prefix other than pm_ or sm_ is rejected.
        if (paramFormId == null || paramFormId.length() == 0) {
            if (formid.startsWith("pm_")) {
                paramFormId = "pm_billtypeparameter";
            } else if (formid.startsWith("sm_")) {
                paramFormId = "sm_billtypeparam";
            } else {
                throw new KDBizException(errorMessage.toString());
            }
        }

        // 默认业务类型获取
        DynamicObject bizType = (DynamicObject)DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
            "CommonHelperService", "getDefaultBizTypeObject", new Object[] {formid, billtype, paramFormId});

        if (bizType != null) {
            return bizType;
        }

        // 没有默认业务类型，返回空
        return null;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext ec) {
        return new GetDefaultBizType();
    }

}
