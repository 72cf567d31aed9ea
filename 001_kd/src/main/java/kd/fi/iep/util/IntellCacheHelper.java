/*
 * Gives access to the shared distributed cache region that holds schema execution info and stop
 * flags.
 */
package kd.fi.iep.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 智能核算分布式缓存：方案执行信息、中止标记
 */
public class IntellCacheHelper {

    private static final String REGION = "fi-iep";

    private IntellCacheHelper() {
    }

    public static DistributeSessionlessCache getDistributeCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
