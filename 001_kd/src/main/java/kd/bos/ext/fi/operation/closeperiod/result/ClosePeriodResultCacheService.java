/*
 * Stores the check item results of one period close run in the "gl" app cache, as a serialized
 * bd_closecheckitem under "periodClose_" plus the run key. recordItemResult appends rows to
 * whatever the entry already holds, creating it if it is empty. getResults rebuilds
 * CloseCheckItemResult objects from the rows, and clear drops the entry. IntellCheckService uses
 * the same key format, so its reconciliation row shows up in getResults.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @description 缓存服务
 */
public class ClosePeriodResultCacheService implements IClosePeriodResultService {
    private static final IAppCache CACHE = AppCache.get("gl");
    
    @Override
    public boolean recordItemResult(String closeResultUniqueKey,List<CloseCheckItemResult> itemResults){
        // A null or empty list returns true and leaves the cache untouched.
        if (CollectionUtils.isEmpty(itemResults)){
            return true;
        }
        //缓存取
        String cacheInfo = CACHE.get("periodClose_"+closeResultUniqueKey, String.class);
        DynamicObject resultDyn;
        if(StringUtils.isNotEmpty(cacheInfo)) {
            resultDyn = (DynamicObject)DataEntitySerializer.deSerializerFromString(cacheInfo, EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
        }
        else {
            // With no cached value, a fresh bd_closecheckitem starts the entry.
            resultDyn = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
        }
        DynamicObjectCollection entries = resultDyn.getDynamicObjectCollection("entryentity");
        for (CloseCheckItemResult itemResult : itemResults) {
            final DynamicObject entry = entries.addNew();
            // seq is the collection size after addNew, so numbering continues from existing rows.
            // For example, three cached rows give the next new row seq 4.
            entry.set("seq", entries.size());
            entry.set("checkitem", itemResult.getCheckItem());
            entry.set("checkstate", itemResult.getCheckState());
            entry.set("formquery", itemResult.getFormQuery());
            entry.set("formnumber", itemResult.getFormNumber());
            entry.set("message", itemResult.getCheckItemCardMessage());
            entry.set("menuid", itemResult.getMenuId());
        }
        //缓存保存
        CACHE.put("periodClose_"+closeResultUniqueKey, DataEntitySerializer.serializerToString(resultDyn));

        return true;
    }

    @Override
    public List<CloseCheckItemResult> getResults(String closeResultUniqueKey){
        String cacheInfo = CACHE.get("periodClose_"+closeResultUniqueKey, String.class);
        if(StringUtils.isEmpty(cacheInfo)) {
            // An absent or empty entry yields an empty list rather than null.
            return new ArrayList<>(1);
        }
        DynamicObject resultDyn = (DynamicObject)DataEntitySerializer.deSerializerFromString(cacheInfo, EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
        DynamicObjectCollection entries = resultDyn.getDynamicObjectCollection("entryentity");
        return entries.stream()
                .map(x -> CloseCheckItemResult.build(x.getString("checkstate"),
                        x.getString("checkitem"),
                        x.getString("message"),
                        x.getString("menuid"),
                        x.getString("formnumber"),
                        x.getString("formquery")))
                .collect(Collectors.toList());
    }

    @Override
    public boolean clear(String closeResultUniqueKey){
        CACHE.remove("periodClose_"+closeResultUniqueKey);
        return true;
    }
    
    
}
