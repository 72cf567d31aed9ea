/*
 * Reads system parameters by key from the "ai_sysparam" entity, with a distributed cache in front.
 * get checks the cache first. On a miss it queries the entity and caches the result, or stores a
 * "NULL" marker when no row exists so later lookups of that key skip the query. remove and put
 * change the cache only, while getFromDB and getListFromDB query the entity on every call.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamConfig {

    private static final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.SYS_PARAM);

    public static final String ENTITYNAME = "ai_sysparam";

    private static final String KEY = "key";

    private static final String VALUE = "value";

    /**
     * Marker cached for keys with no row, so a missing key can be told apart from a cache miss;
     * get turns it back into null.
     */
    private static final String NULL = "NULL";

    /**
     * 凭证扩展接口实现插件
     */
    public static final String VCH_EXT_PLUGIN = "vchExtPlugin";

    /**
     * 凭证预览凭证动态实体ID
     */
    public static final String PREVIEW_VOUCHER_ENTITY = "previewVoucherEntity";

    // 凭证追溯动态实体ID
    public static final String TRACE_VOUCHER_ENTITY = "traceVoucherEntity";

    // 模型版本
    public static final String MODEL_APPVERSION = "fah.new_model_appversion";
    /**
     * 获取某个参数的值
     * @param key 参数名
     * @return 参数值
     */
    public static String get (String key) {
        String value = cache.get(key);
        // A null from the cache means a miss, and only then is the entity queried.
        if (null == value) {
            DynamicObject obj = QueryServiceHelper.queryOne(ENTITYNAME, VALUE, new QFilter[] {
                    new QFilter(KEY, "=", key)
            });
            if (null != obj) {
                value = obj.getString(VALUE);
                cache.put(key, value);
            } else {
                cache.put(key, NULL);
            }
        }
        // On a fresh miss with no row the value is already null; this check catches the marker
        // when it is read back from the cache.
        if (NULL.equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * Falls back to defaultValue whenever get yields null, including a key cached as missing.
     */
    public static String get(String key, String defaultValue) {
        String value = get(key);
        return (value == null ? defaultValue : value);
    }

    /**
     * 移除某个系统参数的缓存
     * @param key
     */
    public static void remove(String key) {
        // Clearing the entry makes the next get reload the value from the entity.
        cache.remove(key);
    }

    /**
     * 放入某个系统参数的缓存
     * @param key
     * @param value
     */
    public static void put(String key, String value) {
        cache.put(key, value);
    }

    /**
     * 从DB中获取一个系统参数的值
     * @param key
     * @return
     */
    public static String getFromDB(String key) {
        DynamicObject obj = QueryServiceHelper.queryOne(ENTITYNAME, VALUE, new QFilter[] {
                new QFilter(KEY, "=", key)
        });
        if (null != obj) {
            return obj.getString(VALUE);
        }
        return null;
    }

    /**
     * 从DB中获取一个系统参数的值的列表
     * @param key
     * @return
     */
    public static List<String> getListFromDB(String key) {
        List<String> res = new LinkedList<>();
        DynamicObjectCollection objs = QueryServiceHelper.query(ENTITYNAME, VALUE, new QFilter[] {
                new QFilter(KEY, "like", key + "%")
        });
        if (null != objs && objs.size() > 0) {
            for (DynamicObject obj : objs) {
                String value = obj.getString(VALUE);
                if (!StringUtils.isEmpty(value)) {
                    res.add(value);
                }
            }
        }
        return res;
    }
}
