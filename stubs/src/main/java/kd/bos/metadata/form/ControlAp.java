// Stand-in for the Kingdee platform's ControlAp: the design metadata of a control of a form.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {

    private String id;

    private LocaleString name;

    private String parentId;

    private boolean hidden;

    private String visible = "init,new,edit,view,submit,audit";

    private String textAlign;

    private final Map<String, String> width = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The id of the container the control sits in. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** The form states the control shows in, joined with commas (init, new, edit, view, submit, audit). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /** The width by language, as "120px" or "20%". */
    public Map<String, String> getWidth() {
        return width;
    }
}
