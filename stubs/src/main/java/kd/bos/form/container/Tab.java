// Stand-in for the Kingdee platform's Tab: a tab control; activeTab shows one of its pages.
package kd.bos.form.container;

public class Tab extends Container {

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabKey) {
    }
}
