package kd.bos.ext.fi.ai.dap.cache;

/**
 * 本地缓存键前缀
 */
public enum CacheKeyPrefix {

    /** 账簿版本相关（单据配置、单据表等） */
    ACCOUNT_BOOK_VERSION,
    /** 单据类型名称 */
    BILLTYPE,
    /** 用户名称 */
    USER,
    /** 凭证模板 */
    VCHTEMPALTE
}
