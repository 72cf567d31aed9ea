/*
 * Tests that HRCSAppMenuExtPlugin hides two permission-log menus of the HRCS app while the
 * permission log is off, and hides nothing for the app once PermCommonUtil's switch is on.
 */
package kd.bos.ext.hr.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.util.PermCommonUtil;

class HRCSAppMenuExtPluginTest {

    private static final Map<String, Set<String>> HRCS_MENUS = Collections.singletonMap(
            HRCSAppMenuExtPlugin.HRCS_APPID, Collections.singleton("1931151184932939776"));

    /**
     * The switch is static state, so turning it back off after each test keeps it from leaking
     * into other tests.
     */
    @AfterEach
    void permLogOff() {
        PermCommonUtil.setEnablePermLog(false);
    }

    @Test
    void thePermissionLogMenusAreHiddenWhileThePermissionLogIsOff() {
        // Menu 1868090664672091136 is hidden although it was not passed in, so the hidden set is
        // not limited to the given menus.
        assertEquals(new HashSet<>(Arrays.asList("1931151184932939776", "1868090664672091136")),
                new HRCSAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, HRCS_MENUS).get(HRCSAppMenuExtPlugin.HRCS_APPID));
        PermCommonUtil.setEnablePermLog(true);
        assertTrue(new HRCSAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, HRCS_MENUS)
                .get(HRCSAppMenuExtPlugin.HRCS_APPID).isEmpty());
        // A map without the HRCS app gives an empty result.
        assertTrue(new HRCSAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, Collections.emptyMap()).isEmpty());
    }
}
