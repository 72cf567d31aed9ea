// Stand-in for the Kingdee platform's CRCondition: a condition of a conversion rule (or of a setting that reuses it),
// held as rows of simple filters; the plug-ins read it from its JSON form.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();

    private String expression;

    /** The condition as a formula expression. */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
