// Stand-in for the Kingdee platform's PrintWork: a print job, its tasks, language and output type (pdf, ...).
package kd.bos.print.api;

import java.util.List;

public class PrintWork {

    private String pageId;
    private String printLang;
    private String expType;
    private List<PrintTask> taskList;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
