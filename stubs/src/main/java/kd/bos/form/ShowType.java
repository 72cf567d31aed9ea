// Stand-in for the Kingdee platform's ShowType: how a form opens.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    PageDrawer,
    Floating,
    RobotAutoFloat,
    NewTabPage,
    InContainer
}
