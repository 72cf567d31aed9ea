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

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        return MENUS.getOrDefault(appId, new ArrayList<>());
    }
}
