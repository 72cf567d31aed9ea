package kd.bos.ext.fi.ai.dap.cache;

/**
 * 构建凭证本地（进程内）缓存：单据配置、单据表名、服务应用等；与 LocalCacheHelper 同一进程内缓存，按 LocalCacheKey 区分
 */
public class DapBuildVoucherLocalCache extends LocalCacheHelper {
}
