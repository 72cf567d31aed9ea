/*
 * Expression function that reports whether a named inter-system call setting is enabled and
 * answers with a Boolean. It reads the configuration record whose number matches the first
 * argument. Missing arguments raise a business exception, while a non-string or empty name simply
 * yields false.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description :是否启用系统调用
 */
public class GetSystemCallParam implements BOSUDFunction {

    private static final String ENTITY_SYS_CALL_CONF = "sbs_intersystemcallconf";

    @Override
    public BOSUDFunction getInstance(ExpressionContext expressionContext) {
        return new GetSystemCallParam();
    }

    @Override
    public String getName() {
        return "GetSystemCallParam";
    }

    @Override
    public Object call(Object... objects) {

        if (objects == null || objects.length < 1) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(getName()).append(Arrays.toString(objects))
                .append(ResManager.loadKDString("函数参数配置异常", "FunctionConfigErro", "bos-ext-scmc"));
            throw new KDBizException(errorMessage.toString());
        }

        Object sysParam = objects[0];
        // Anything that is not a non-empty String, such as a number or null, returns false without
        // a lookup.
        if (!(sysParam instanceof String) || StringUtils.isEmpty((String)sysParam)) {
            return false;
        }
        boolean enable = isEnable(ENTITY_SYS_CALL_CONF, (String)sysParam);
        if (enable) {
            return true;
        }

        return false;
    }

    private boolean isEnable(String entityNumber, String paramNumber) {
        // Only the enable field is loaded, through the cached single-record loader, filtering on
        // number. A null result counts as disabled, and so does an enable flag that is false.
        DynamicObject systemCallParam =
            BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "enable",
                new QFilter("number", "=", paramNumber).toArray());
        return systemCallParam != null && systemCallParam.getBoolean("enable");
    }
}
