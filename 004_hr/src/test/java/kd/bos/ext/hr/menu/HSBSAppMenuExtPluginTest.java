/*
 * Runs the WtcSchemeMenus tests on HSBSAppMenuExtPlugin with its three scheme hide sets.
 */
package kd.bos.ext.hr.menu;

class HSBSAppMenuExtPluginTest extends WtcSchemeMenus {

    HSBSAppMenuExtPluginTest() {
        super(new HSBSAppMenuExtPlugin(), HSBSAppMenuExtPlugin.HSBS_APPID, HSBSAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_ONE,
                HSBSAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_TWO, HSBSAppMenuExtPlugin.HIDE_MENU_ID_FOR_SCHEME_THREE);
    }
}
