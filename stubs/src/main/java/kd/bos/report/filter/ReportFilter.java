// Stand-in for the Kingdee platform's ReportFilter: the filter panel of a report form; search runs the report's
// query (the stand-in counts the searches).
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {

    private int searches;

    public ReportFilter(String key) {
        super(key);
    }

    public void search() {
        searches++;
    }

    public int getSearches() {
        return searches;
    }
}
