// Stand-in for the Kingdee platform's ComplexSettingItem: one row of the advanced print setting, a filter
// (type 1: a condition, 2: all other bills) and the template its bills print with.
package kd.bos.form.plugin.print;

public class ComplexSettingItem {

    private boolean enable;
    private Object filtercondition;
    private String filtername;
    private String filtertemplateid;
    private int filtertype;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Object getFiltercondition() {
        return filtercondition;
    }

    public void setFiltercondition(Object filtercondition) {
        this.filtercondition = filtercondition;
    }

    public void setFiltername(String filtername) {
        this.filtername = filtername;
    }

    public String getFiltertemplateid() {
        return filtertemplateid;
    }

    public void setFiltertemplateid(String filtertemplateid) {
        this.filtertemplateid = filtertemplateid;
    }

    public int getFiltertype() {
        return filtertype;
    }

    public void setFiltertype(int filtertype) {
        this.filtertype = filtertype;
    }
}
