// Stand-in for the Kingdee platform's AppMenuInfo: a menu of an app and the form it opens.
package kd.bos.entity;

public class AppMenuInfo {

    private final String id;

    private final String formId;

    public AppMenuInfo(String id, String formId) {
        this.id = id;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    private String parentId;

    public AppMenuInfo(String id, String formId, String parentId) {
        this(id, formId);
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
}
