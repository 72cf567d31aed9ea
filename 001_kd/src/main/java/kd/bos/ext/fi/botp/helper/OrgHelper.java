/*
 * Reads an organization's base currency from its cashier initialization record.
 */
package kd.bos.ext.fi.botp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织帮助类
 */
public class OrgHelper {

    /**
     * 组织的本位币：出纳初始化(cas_init)的本位币，未初始化为null
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        // Goes through the cached loader and selects only org and standardcurrency, so the record
        // carries no other fields.
        DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache("cas_init", "org,standardcurrency",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }
}
