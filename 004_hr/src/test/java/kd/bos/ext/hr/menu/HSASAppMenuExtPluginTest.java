/*
 * Runs the WtcSchemeMenus tests on HSASAppMenuExtPlugin with its three scheme hide sets.
 */
package kd.bos.ext.hr.menu;

class HSASAppMenuExtPluginTest extends WtcSchemeMenus {

    HSASAppMenuExtPluginTest() {
        super(new HSASAppMenuExtPlugin(), HSASAppMenuExtPlugin.HSAS_APPID, HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_ONE,
                HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_TWO, HSASAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_THREE);
    }
}
