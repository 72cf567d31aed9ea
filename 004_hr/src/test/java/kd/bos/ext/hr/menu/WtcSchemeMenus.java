/*
 * Shared tests for the app menu plug-ins that hide menus by attendance scheme. A subclass supplies
 * the plug-in, its app id and the hide sets for schemes one, two and three. hidden() registers a
 * salary parameter service answering the given switch and scheme, then returns the plug-in's
 * hidden set for the app. The tests check each scheme and the cases that hide the union of all
 * three sets.
 */
package kd.bos.ext.hr.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The portal as the HSAS and HSBS menu tests play it: the salary parameter service answers the WTC interface switch
 * and the scheme given, and the plug-in is asked which menus of its app to hide.
 */
abstract class WtcSchemeMenus {

    private final IPortalAppMenuExtService plugin;

    private final String appId;

    /**
     * Index 0, 1 and 2 hold the sets expected for scheme 1, scheme 2 and no scheme, in that order.
     */
    private final Set<String>[] schemeMenus;

    @SafeVarargs
    WtcSchemeMenus(IPortalAppMenuExtService plugin, String appId, Set<String>... schemeOneTwoThree) {
        this.plugin = plugin;
        this.appId = appId;
        this.schemeMenus = schemeOneTwoThree;
    }

    @BeforeEach
    void resetTheServices() {
        DispatchServiceHelper.reset();
    }

    /**
     * A null argument leaves its key out of the parameter map entirely, which differs from storing
     * false or 0. Each call registers over the previous service, and the app is asked about an
     * empty menu set.
     */
    private Set<String> hidden(Boolean enableWtcInte, Integer scheme) {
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
        return plugin.getHideMenuIdsByBizAppIds(1L, Collections.singletonMap(appId, Collections.emptySet())).get(appId);
    }

    @Test
    void theMenusOfTheOtherAttendanceSchemesAreHidden() {
        assertEquals(schemeMenus[0], hidden(true, 1));
        assertEquals(schemeMenus[1], hidden(true, 2));
        // With the interface switch on but no scheme, the third set is expected.
        assertEquals(schemeMenus[2], hidden(true, null));
    }

    @Test
    void withoutTheWtcInterfaceEverySchemeMenuIsHiddenAndOtherAppsKeepAll() {
        // Union of the three sets. Example: sets {a}, {b}, {c} give {a, b, c}.
        Set<String> all = new HashSet<>();
        Arrays.stream(schemeMenus).forEach(all::addAll);
        // The switch off, both keys missing, or the unknown scheme 4 each hide every scheme menu.
        assertEquals(all, hidden(false, 1));
        assertEquals(all, hidden(null, null));
        assertEquals(all, hidden(true, 4));
        // With no app in the map the plug-in answers an empty map.
        assertTrue(plugin.getHideMenuIdsByBizAppIds(1L, Collections.emptyMap()).isEmpty());
    }
}
