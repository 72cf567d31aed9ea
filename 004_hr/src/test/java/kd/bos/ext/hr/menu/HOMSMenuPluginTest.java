/*
 * Tests which HOMS app menus HOMSMenuPlugin hides for user 7. Before each test, seven menus are
 * registered: the card-style and org-chart menus, two homs_group menus and two
 * haos_structprojecttab menus. The setup also saves the number prefixes and custom structure
 * projects those menus refer to, and grants user 7 permission on org 1 only. hidden() asks the
 * plug-in for the HOMS app's hidden menus. The tests compare the result with and without the
 * haos_odcconfigparam record named isUseNewStructureChart.
 */
package kd.bos.ext.hr.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class HOMSMenuPluginTest {

    /**
     * The app id under which the menus are registered and the key read back from the plug-in's
     * result.
     */
    private static final String HOMS = "217WYC/L9U7E";

    /**
     * Given as the third argument of the two homs_group menus.
     */
    private static final String OTHER_ORG = "1802202898084539392";

    @BeforeEach
    void setUpTheHomsMenus() {
        DataStore.clear();
        RequestContext.set(new RequestContext());
        RequestContext.get().setUserId("7");
        AppMetadataCache.setAppMenusInfo(HOMS, Arrays.asList(new AppMenuInfo("1", "homs_cardstyle"),
                new AppMenuInfo("2", "homs_cardstyle_new"), new AppMenuInfo("3", "homs_orgchart_new"),
                new AppMenuInfo("100", "homs_group", OTHER_ORG), new AppMenuInfo("101", "homs_group", OTHER_ORG),
                new AppMenuInfo("201", "haos_structprojecttab", "100"),
                new AppMenuInfo("202", "haos_structprojecttab", "100")));
        // Menu 100 is tied to prefix "CUS" and menu 101 to "NOP". Menus 201 and 202 are tied to
        // custom structure projects of orgs 1 and 2. Only menu 101 and the org-2 project menu 202
        // are expected to be hidden on these grounds.
        save("hbss_numberprefix", 100L, "numberprefix", "CUS");
        save("hbss_numberprefix", 101L, "numberprefix", "NOP");
        save("haos_customstructproject", 201L, "org", 1L);
        save("haos_customstructproject", 202L, "org", 2L);
        // User 7 may see org 1 only, which is why menu 201 (org 1) stays visible while menu 202
        // (org 2) is hidden.
        PermissionServiceHelper.grantPermission(7L, "homs", "haos_customorole_cus", "47150e89000000ac",
                Collections.singletonList(1L));
    }

    private static void save(String entity, long id, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static Set<String> hidden() {
        Map<String, Set<String>> hide = new HOMSMenuPlugin().getHideMenuIdsByBizAppIds(7L,
                Collections.singletonMap(HOMS, new HashSet<>(Arrays.asList("1", "2"))));
        return hide.get(HOMS);
    }

    @Test
    void theOldChartMenusGoAndSoDoCustomOrgsTheUserMayNotSee() {
        // Without the parameter record, the new-chart menus 2 and 3 are hidden, along with 101 and
        // 202.
        assertEquals(new HashSet<>(Arrays.asList("2", "3", "101", "202")), hidden());
    }

    @Test
    void withTheNewChartItsOwnMenusStayAndTheOldOnesGo() {
        // The record is saved with value "1" first and then given its number, so the plug-in finds
        // it by number isUseNewStructureChart.
        save("haos_odcconfigparam", 1L, "value", "1");
        DynamicObject param = BusinessDataServiceHelper.loadSingle(1L, "haos_odcconfigparam", "value");
        param.set("number", "isUseNewStructureChart");
        SaveServiceHelper.save(new DynamicObject[]{param});
        // With the new chart on, the old card-style menu 1 is hidden instead of 2 and 3. Menus 101
        // and 202 stay hidden.
        assertEquals(new HashSet<>(Arrays.asList("1", "101", "202")), hidden());
    }

    @Test
    void otherAppsAreLeftAlone() {
        // A map with no HOMS key gives null, not an empty map.
        assertNull(new HOMSMenuPlugin().getHideMenuIdsByBizAppIds(7L,
                Collections.singletonMap("other", Collections.singleton("1"))));
    }
}
