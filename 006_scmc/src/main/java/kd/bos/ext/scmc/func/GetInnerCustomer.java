/*
 * Maps an organization ID to one internal customer ID for formula expressions. It searches cached
 * bd_customer records whose internal_company equals the ID. A null or zero org gives null, and an
 * org with no matching customer gives 0L.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GetInnerCustomer implements BOSUDFunction {

    @Override
    public String getName() {
        return "getInnerCustomer";
    }

    @Override
    public Object call(Object... args) {
        // Only the first argument is read. A null or empty argument list is a configuration error,
        // reported with the function name and the arguments.
        if (args == null || args.length < 1) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(getName()).append(Arrays.toString(args))
                    .append(ResManager.loadKDString("函数参数配置异常", "FunctionConfigErro", "bos-ext-scmc"));
            throw new KDBizException(errorMessage.toString());
        }
        //组织ID
        Object orgId = args[0];
        if (orgId == null || orgId.equals(0L)) {
            return null;
        }
        QFilter customerFilter = new QFilter("internal_company", "=", orgId);
        // A customer must meet all three conditions to be loaded: it belongs to the given company,
        // it is enabled and its status equals "C".
        customerFilter.and("enable", "=", true).and("status", "=", "C");
        Map<Object, DynamicObject> customers =
            BusinessDataServiceHelper.loadFromCache("bd_customer", "id", customerFilter.toArray());
        if (!customers.isEmpty()) {
            Set<Object> pkValues = customers.keySet();
            // If several customers match, the key returned is whichever comes first in the map's
            // iteration order.
            return pkValues.iterator().next();
        } else {
            //默认没有内部客户时，通过值为0来说明
            return 0L;
        }
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext ec) {
        // The class keeps no state, so each context simply gets a new instance.
        return new GetInnerCustomer();
    }

}
