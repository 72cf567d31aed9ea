// Stand-in for the Kingdee platform's BOSExpression: a formula and the variables (field names) it reads.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

public class BOSExpression {

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    /** The names the expression reads: its words outside quotes, but the operators and constants. */
    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"(?:[^\"]|\"\")*\"|'[^']*'|\\d[\\w.]*|([A-Za-z_][A-Za-z0-9_.]*)").matcher(expression);
        while (m.find()) {
            if (m.group(1) != null && !KEYWORDS.contains(m.group(1).toUpperCase())) {
                vars.add(m.group(1));
            }
        }
        return vars;
    }

    private static final Set<String> KEYWORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "TRUE", "FALSE"));
}
