package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.List;

/**
 * @description 结账执行结果服务 快速使用
 */
public class ClosePeriodResultServiceHelper {

    private static final IClosePeriodResultService SERVICE = new ClosePeriodResultCacheService();
    
    private static IClosePeriodResultService getService(){
        return SERVICE;
    }

    /**
     * 记录项
     * @param closeResultUniqueKey 关闭结果惟一组键
     * @param itemResults 项结果
     */
    public static void recordItemResult(String closeResultUniqueKey,List<CloseCheckItemResult> itemResults){
        getService().recordItemResult(closeResultUniqueKey, itemResults);
    }

    /**
     * 获得结果
     * @param closeResultUniqueKey 关闭结果惟一组键
     * @return {@link List}<{@link CloseCheckItemResult}>
     */
    public static List<CloseCheckItemResult> getResults(String closeResultUniqueKey){
        return getService().getResults(closeResultUniqueKey);
    }

    /**
     * 清除
     * @param closeResultUniqueKey 关闭结果惟一组键
     * @return boolean
     */
    public static boolean clear(String closeResultUniqueKey){
       return getService().clear(closeResultUniqueKey);
    }
}
