// Stand-in for the Kingdee platform's BOSExpression: a formula and the variables (field names) it reads.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public Set<String> getVars() {
        return new LinkedHashSet<>(java.util.Arrays.asList(FormulaEngine.extractVariables(expression)));
    }
}
