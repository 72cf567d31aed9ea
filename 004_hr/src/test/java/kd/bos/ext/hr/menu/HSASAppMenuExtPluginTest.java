package kd.bos.ext.hr.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;

class HSASAppMenuExtPluginTest {

    @BeforeEach
    void resetTheServices() {
        DispatchServiceHelper.reset();
    }

    private static Set<String> hidden(Boolean enableWtcInte, Integer scheme) {
        Map<String, Object> param = new HashMap<>();
        if (enableWtcInte != null) {
            param.put("enableWtcInte", enableWtcInte);
        }
        if (scheme != null) {
            param.put("scheme", scheme);
        }
        DispatchServiceHelper.registerService("swc", "hsbs", "IHSBSSalaryParameterService", new Object() {
            public Map<String, Object> getSalaryParam(Long id) {
                return param;
            }
        });
        return new HSASAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, Collections.singletonMap(
                HSASAppMenuExtPlugin.HSAS_APPID, Collections.emptySet())).get(HSASAppMenuExtPlugin.HSAS_APPID);
    }

    @Test
    void theMenusOfTheOtherAttendanceSchemesAreHidden() {
        assertEquals(HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_ONE, hidden(true, 1));
        assertEquals(HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_TWO, hidden(true, 2));
        assertEquals(HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_THREE, hidden(true, null));
    }

    @Test
    void withoutTheWtcInterfaceEverySchemeMenuIsHiddenAndOtherAppsKeepAll() {
        assertEquals(HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE, hidden(false, 1));
        assertEquals(HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE, hidden(null, null));
        assertEquals(HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_UNENABLE_WTC_INTE, hidden(true, 4));
        assertTrue(new HSASAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, Collections.emptyMap()).isEmpty());
    }
}
