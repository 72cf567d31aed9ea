/*
 * Hides the HRCS permission-log menus at both menu levels when PermCommonUtil reports that
 * permission logging is off. When it is on, an empty set is returned for the app. Other apps get
 * nothing.
 */
package kd.bos.ext.hr.menu;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.portal.service.IPortalAppMenuExtService;

/**
 * HRCS隐藏菜单AppMenuExt插件
 *
 *
 * @see IPortalAppMenuExtService
 */
public class HRCSAppMenuExtPlugin implements IPortalAppMenuExtService {

    private final static Log logger = LogFactory.getLog(HRCSAppMenuExtPlugin.class);

    /**
     * HRCS AppId
     */
    public final static String HRCS_APPID = "15NPDX/GJFOO";

    /**
     * 需隐藏二级菜单【权限日志】
     */
    public final static Set<String> HIDE_MENU_ID_LEVEL_TWO = new HashSet<>(4);
    /**
     * 需隐藏三级区隔菜单【权限日志】
     */
    public final static Set<String> HIDE_MENU_ID_LEVEL_THREE = new HashSet<>(8);

    static {
        // The ids are local to the block; each level's set holds exactly one of them.
        String LEVEL_TWO_PERM_LOG = "1931151184932939776";
        String LEVEL_THREE_PERM_LOG = "1868090664672091136";
        HIDE_MENU_ID_LEVEL_TWO.add(LEVEL_TWO_PERM_LOG);
        HIDE_MENU_ID_LEVEL_THREE.add(LEVEL_THREE_PERM_LOG);
    }

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {

        // Sized from both sets, though at most one app entry is ever put.
        Map<String, Set<String>> hideAppMenuMap = Maps.newHashMapWithExpectedSize(HIDE_MENU_ID_LEVEL_TWO.size() + HIDE_MENU_ID_LEVEL_THREE.size());

        // A null map gives an empty, non-null result.
        if (appIdAndMenuIdMap == null) {
            return hideAppMenuMap;
        }

        if (appIdAndMenuIdMap.containsKey(HRCS_APPID)) {
            // A fresh set per call keeps the static sets unchanged by callers.
            Set<String> hideMenuSet = new HashSet<>(HIDE_MENU_ID_LEVEL_THREE.size());
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();
            if (!enablePermLog) {
                hideMenuSet.addAll(HIDE_MENU_ID_LEVEL_TWO);
                hideMenuSet.addAll(HIDE_MENU_ID_LEVEL_THREE);
            }
            // The app entry is present even when nothing is hidden, with an empty set.
            hideAppMenuMap.put(HRCS_APPID, hideMenuSet);
            return hideAppMenuMap;
        }

        return hideAppMenuMap;
    }
}
