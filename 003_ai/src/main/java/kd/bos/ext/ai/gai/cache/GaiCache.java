/*
 * Gives the shared "ai" cache region and builds the keys under which OpenAPI call results are
 * stored per task.
 */
package kd.bos.ext.ai.gai.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * GPT提示的分布式缓存，微服务在其中写入OpenAPI调用的结果
 */
public class GaiCache {

    private static final String REGION = "ai";

    private static final String OPEN_API_KEY_PREFIX = "gai_openapi_";

    public static DistributeSessionlessCache getGaiCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /**
     * OpenAPI结果的缓存key：任务ID加序号
     */
    public static String buildOpenApiKey(String taskId, long seqNo) {
        // E.g. task t1 and sequence 3 give gai_openapi_t1_3.
        return OPEN_API_KEY_PREFIX + taskId + "_" + seqNo;
    }
}
