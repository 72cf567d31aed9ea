/*
 * Reads the implementation config center parameter record for its pack data limit and its
 * import-template-id switch. The record is queried afresh on every call, and a missing record
 * yields the defaults.
 */
package kd.bos.ext.imsc.ricc.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实施配置中心参数设置（ricc_initconfig）读取工具类
 */
public class SysParamHelper {

    private static final String RICC_INITCONFIG = "ricc_initconfig";
    private static final String PACK_DATA_LIMIT = "packdatalimit";
    private static final String IMPORT_TEMPLATE_ID = "importtemplateid";

    /**
     * 单次添加传输数据数量的默认上限
     */
    private static final int DEFAULT_PACK_DATA_LIMIT = 1000;

    /**
     * 单次添加到传输包的数据数量上限，未设置时取默认值
     */
    public static int getPackDataLimit() {
        DynamicObject config = getInitConfig();
        // Example: no record, or a stored 0 or negative value, gives 1000; a stored 500 gives 500.
        int limit = config == null ? 0 : config.getInt(PACK_DATA_LIMIT);
        return limit > 0 ? limit : DEFAULT_PACK_DATA_LIMIT;
    }

    /**
     * 是否开启了引入模板ID
     */
    public static boolean isOpenImportTemplateId() {
        DynamicObject config = getInitConfig();
        // With no record, the switch counts as off.
        return config != null && config.getBoolean(IMPORT_TEMPLATE_ID);
    }

    public static String getImportTemplateTips() {
        return ResManager.loadKDString("未开启引入模板ID，不能添加到传输包，请到实施配置中心【基础设置】->【参数设置】中开启。", "SysParamHelper_0", "bos-ext-imsc", new Object[0]);
    }

    private static DynamicObject getInitConfig() {
        // The filter is null, so no condition is applied and one row of the table is taken.
        return QueryServiceHelper.queryOne(RICC_INITCONFIG, PACK_DATA_LIMIT + "," + IMPORT_TEMPLATE_ID, null);
    }
}
