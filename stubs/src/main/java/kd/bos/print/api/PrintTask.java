// Stand-in for the Kingdee platform's PrintTask: the bills of a form to print with a template.
package kd.bos.print.api;

import java.util.List;

public class PrintTask {

    private String pageId;
    private String formId;
    private String tplId;
    private List<Object> pkIds;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
