package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.List;

/**
 * @description 结账结果存储服务
 */
public interface IClosePeriodResultService {
    
    /**
     * 记录 检查结果明细
     * @param closeResultUniqueKey 结账执行key
     * @param itemResults 检查结果明细集合
     * @return boolean
     */
    boolean recordItemResult(String closeResultUniqueKey, List<CloseCheckItemResult> itemResults);

    /**
     * 获取结果 检查结果明细集合
     * @param closeResultUniqueKey 结账执行key
     * @return {@link List}<{@link CloseCheckItemResult}>
     */
    List<CloseCheckItemResult> getResults(String closeResultUniqueKey);
    
    /**
     * 清除
     * @param closeResultUniqueKey 结账执行key
     * @return boolean
     */
    boolean clear(String closeResultUniqueKey);
}
