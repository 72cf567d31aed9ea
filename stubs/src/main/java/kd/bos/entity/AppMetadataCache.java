// Stand-in for the Kingdee platform's AppMetadataCache: the menus of each app.
// The host holds the app metadata: setAppMenusInfo is the stand-in's setter, no platform call.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, List<AppMenuInfo>> MENUS = new ConcurrentHashMap<>();

    public static void setAppMenusInfo(String appId, List<AppMenuInfo> menus) {
        MENUS.put(appId, menus);
    }

    /** The number of the app with the id, read from the apps the host stores (bos_devportal_bizapp). */
    public static String getAppNumberById(String appId) {
        kd.bos.dataentity.entity.DynamicObject app = kd.bos.servicehelper.QueryServiceHelper.queryOne(
                "bos_devportal_bizapp", "number", new kd.bos.orm.query.QFilter("id", "=", appId).toArray());
        return app == null ? null : app.getString("number");
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        return MENUS.getOrDefault(appId, new ArrayList<>());
    }
}
