/*
 * Names the distributed cache regions; each region is built from the enum name.
 */
package kd.bos.ext.fi.ai.dap.cache;

/**
 * 分布式缓存模块（每个模块一个缓存区域）
 */
public enum CacheModule {

    /** 生成凭证任务进度 */
    GenerateVoucherTaskProcess,
    /** 单据是否存在写入表、黑名单表 */
    HASDAPW_DAPN_TABLE,
    /** 单据-操作是否存在生成凭证的事件 */
    HASEVENT,
    /** 是否允许单据构建凭证 */
    ISBIZVOUCHER,
    /** 系统参数 */
    SYS_PARAM;

    /** 缓存区域名 */
    public String getRegion() {
        // Example: HASEVENT gives fi-ai-dap-HASEVENT, so renaming a constant changes its region.
        return "fi-ai-dap-" + name();
    }
}
