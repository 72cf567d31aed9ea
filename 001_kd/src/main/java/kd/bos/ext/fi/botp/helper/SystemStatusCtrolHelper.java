/*
 * Reads an organization's exchange rate table from its cashier initialization record, the same
 * record OrgHelper reads for the base currency.
 */
package kd.bos.ext.fi.botp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出纳系统状态帮助类
 */
public class SystemStatusCtrolHelper {

    /**
     * 组织的汇率表：出纳初始化(cas_init)的汇率表，未初始化为null
     */
    public static DynamicObject getExrateTable(Long orgId) {
        // Goes through the cached loader and selects only org and exratetable.
        DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache("cas_init", "org,exratetable",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
