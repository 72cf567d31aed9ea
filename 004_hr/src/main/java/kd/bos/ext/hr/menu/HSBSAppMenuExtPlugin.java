/*
 * Hides HSBS menus based on a WTC integration salary parameter read through a dispatched business
 * service. When integration is off, the parameter is missing, or the read fails, the menus of all
 * three schemes are hidden. Otherwise only the set for the configured scheme is hidden, and scheme
 * 3 is used when none is given.
 */
package kd.bos.ext.hr.menu;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * HSBS隐藏菜单AppMenuExt插件
 *
 *
 * @see IPortalAppMenuExtService
 */
public class HSBSAppMenuExtPlugin implements IPortalAppMenuExtService {

    private final static Log logger = LogFactory.getLog(HSBSAppMenuExtPlugin.class);

    /**
     * HSBS AppId
     */
    public final static String HSBS_APPID = "/UHLXNRR9KPZ";

    /**
     * WTC接口参数表id
     */
    public final static Long WTC_INTE_ID = 1629883639565276160L;

    public final static Set<String> HIDE_MENU_ID_FOR_SCHEME_ONE = Sets.newHashSet("1499352555044498432");
    public final static Set<String> HIDE_MENU_ID_FOR_SCHEME_TWO = Sets.newHashSet("1499352555044498432", "1947393900196945920");
    // 方案三需隐藏的菜单
    public final static Set<String> HIDE_MENU_ID_FOR_SCHEME_THREE = Sets.newHashSet("1936369669376162816", "1947393900196945920");

    /**
     * Union of the three scheme sets. Overlapping ids collapse, so it holds three distinct ids.
     */
    public final static Set<String> HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE = new HashSet<>(HIDE_MENU_ID_FOR_SCHEME_ONE.size() + HIDE_MENU_ID_FOR_SCHEME_TWO.size() + HIDE_MENU_ID_FOR_SCHEME_THREE.size());
    static {
        HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE.addAll(HIDE_MENU_ID_FOR_SCHEME_ONE);
        HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE.addAll(HIDE_MENU_ID_FOR_SCHEME_TWO);
        HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE.addAll(HIDE_MENU_ID_FOR_SCHEME_THREE);
    }

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {

        Map<String, Set<String>> hideAppMenuMap = Maps.newHashMapWithExpectedSize(HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE.size());

        // A null map gives an empty, non-null result.
        if (appIdAndMenuIdMap == null) {
            return hideAppMenuMap;
        }

        if (appIdAndMenuIdMap.containsKey(HSBS_APPID)) {
            // The chosen static set is copied into a new set so the returned map doesn't expose
            // the constants.
            Set<String> hideMenuSet = new HashSet<>(HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE.size());
            // 当前WTC参数信息
            Set<String> hideMenuSetForWtcInteParam = getHideMenuByWtcInteParam();
            hideMenuSet.addAll(hideMenuSetForWtcInteParam);

            hideAppMenuMap.put(HSBS_APPID, hideMenuSet);
            return hideAppMenuMap;
        }

        return hideAppMenuMap;
    }

    /***
     * 判断是否启用WTC接口薪酬参数，未启用或读取失败则隐藏全部方案菜单，启用则按参数中的方案（1、2、3，默认3）隐藏对应菜单
     */
    public Set<String> getHideMenuByWtcInteParam() {
        try {
            Map<String, Object> paramMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "swc", "hsbs",
                "IHSBSSalaryParameterService", "getSalaryParam",
                new Object[] {WTC_INTE_ID});

            // An empty or null parameter map is treated the same as integration being disabled.
            if (paramMap == null || paramMap.size() == 0) {
                return HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE;
            }
            // A missing flag is null and throws when unboxed. The catch below then hides every
            // scheme menu.
            Boolean enableWtcInte = (Boolean)paramMap.get("enableWtcInte");
            if (!enableWtcInte) {
                return HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE;
            }
            // The value must be an Integer for the cast. Any other type throws and falls into the
            // catch.
            int attScheme = (int)paramMap.getOrDefault("scheme", 3);

            if (attScheme == 3) {
                return HIDE_MENU_ID_FOR_SCHEME_THREE;
            } else if (attScheme == 1) {
                return HIDE_MENU_ID_FOR_SCHEME_ONE;
            } else if (attScheme == 2) {
                return HIDE_MENU_ID_FOR_SCHEME_TWO;
            }
            // Any scheme number other than 1, 2 or 3, e.g. 4, hides the full union.
            return HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE;
        } catch (Exception e) {
            logger.error("HSBSAppMenuExtPlugin hideMenuByWtcInteParam error:", e);
            return HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE;
        }
    }

}
