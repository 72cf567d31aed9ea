// Stand-in for the Kingdee platform's BeforeBuildRowConditionEventArgs: the plug-in's own conditions on the source
// rows (filters, and the expression shown to the user).
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {

    private final List<QFilter> custQFilters = new ArrayList<>();

    private String custFilterExpression;

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }
}
