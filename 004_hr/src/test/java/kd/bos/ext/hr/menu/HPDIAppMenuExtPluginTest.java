/*
 * Tests that HPDIAppMenuExtPlugin picks its hidden HPDI menus from the collamanagerole salary
 * parameter. The parameter is read from the IHSBSSalaryParameterService registered under swc and
 * hsbs. The role "swcmanage" selects the plug-in's oldConf set, while "hrmanage" or no registered
 * service selects newConf. Maps without the HPDI app give an empty result.
 */
package kd.bos.ext.hr.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;

class HPDIAppMenuExtPluginTest {

    /**
     * One HPDI menu id is passed in; the expected hidden set is always a whole configuration set,
     * whatever menus are given.
     */
    private static final Map<String, Set<String>> HPDI_MENUS = Collections.singletonMap(
            HPDIAppMenuExtPlugin.HPDIAPPID, Collections.singleton("1386198835021251584"));

    @BeforeEach
    void resetTheServices() {
        DispatchServiceHelper.reset();
    }

    /**
     * Registers a salary parameter service whose getSalaryParam returns only collamanagerole with
     * the given role. A later call replaces the earlier registration.
     */
    private static void collaManageRole(String role) {
        DispatchServiceHelper.registerService("swc", "hsbs", "IHSBSSalaryParameterService", new Object() {
            public Map<String, Object> getSalaryParam(Long id) {
                return Collections.singletonMap("collamanagerole", role);
            }
        });
    }

    @Test
    void theMenusHiddenFollowTheCollaborationManagerParameter() {
        collaManageRole("swcmanage");
        assertEquals(HPDIAppMenuExtPlugin.oldConf,
                new HPDIAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, HPDI_MENUS).get(HPDIAppMenuExtPlugin.HPDIAPPID));
        // Registering again within the same test switches the answer without a reset, so the
        // plug-in is expected to read the parameter on each call.
        collaManageRole("hrmanage");
        assertEquals(HPDIAppMenuExtPlugin.newConf,
                new HPDIAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, HPDI_MENUS).get(HPDIAppMenuExtPlugin.HPDIAPPID));
    }

    @Test
    void withoutTheParameterTheNewMenusAreHiddenAndOtherAppsKeepAll() {
        // After reset no salary parameter service is registered, and newConf is then expected. An
        // empty map or a null map both give an empty result rather than null.
        assertEquals(HPDIAppMenuExtPlugin.newConf,
                new HPDIAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, HPDI_MENUS).get(HPDIAppMenuExtPlugin.HPDIAPPID));
        assertTrue(new HPDIAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, Collections.emptyMap()).isEmpty());
        assertTrue(new HPDIAppMenuExtPlugin().getHideMenuIdsByBizAppIds(1L, null).isEmpty());
    }
}
