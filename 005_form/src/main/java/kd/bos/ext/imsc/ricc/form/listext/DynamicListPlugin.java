/*
 * Gives list plugins the rows currently selected in their list view.
 */
package kd.bos.ext.imsc.ricc.form.listext;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 实施配置中心动态列表插件基类
 */
public class DynamicListPlugin extends AbstractListPlugin {

    /**
     * 列表中选中的行
     */
    protected ListSelectedRowCollection getSelectedRows() {
        // The cast requires the plugin to be bound to a list view.
        return ((IListView) getView()).getSelectedRows();
    }
}
