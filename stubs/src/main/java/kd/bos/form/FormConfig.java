// Stand-in for the Kingdee platform's FormConfig: the runtime configuration of a form, its caption.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final LocaleString caption;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    private String modelType;

    private ShowType viewShowType = ShowType.MainNewTabPage;

    /** The model of the form: bill, base data, form, ... */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** How the form shows a record to view. */
    public ShowType getViewShowType() {
        return viewShowType;
    }

    public void setViewShowType(ShowType viewShowType) {
        this.viewShowType = viewShowType;
    }

    private final java.util.List<kd.bos.entity.plugin.Plugin> plugins = new java.util.ArrayList<>();

    /** The plug-ins of the form, in order. */
    public java.util.List<kd.bos.entity.plugin.Plugin> getPlugins() {
        return plugins;
    }
}
