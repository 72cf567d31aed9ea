// Stand-in for the Kingdee platform's FormulaEngine: evaluates a logical formula over named values:
// comparisons (=, <>, !=, >, >=, <, <=) of variables (field names, dotted allowed), "texts", numbers,
// TRUE and FALSE, joined with AND / OR, in parentheses. Values compare as numbers when both are numbers.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a formula by recursive descent over regex tokens: or() joins the results of and(),
 * and() joins comparisons, and comparison() applies one operator to two operands. This stub reads
 * only comparisons, AND, OR, parentheses, quoted texts, numbers and TRUE/FALSE, so a formula such
 * as a + 1 throws IllegalArgumentException, unlike the platform's Excel-style engine, which
 * computes it. Here a missing variable compares as empty text, and a Boolean compares as 1 or 0.
 */
public class FormulaEngine {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:[^\"]|\"\")*\"|<>|!=|>=|<=|=|>|<|\\(|\\)|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?)");

    public static Object execExcelFormula(String expression, Map<String, Object> params) {
        FormulaEngine engine = new FormulaEngine(tokens(expression), params);
        Object value = engine.or();
        if (engine.pos != engine.tokens.size()) {
            throw new IllegalArgumentException("FormulaEngine: cannot read " + expression);
        }
        return value;
    }

    /** The variable names the formula reads. */
    public static String[] extractVariables(String expression) {
        List<String> vars = new ArrayList<>();
        for (String token : tokens(expression)) {
            if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') {
                String upper = token.toUpperCase();
                if (!upper.equals("AND") && !upper.equals("OR") && !upper.equals("TRUE") && !upper.equals("FALSE")) {
                    vars.add(token);
                }
            }
        }
        return vars.toArray(new String[0]);
    }

    private final List<String> tokens;

    private final Map<String, Object> params;

    private int pos;

    private FormulaEngine(List<String> tokens, Map<String, Object> params) {
        this.tokens = tokens;
        this.params = params;
    }

    private static List<String> tokens(String expression) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        int at = 0;
        while (at < expression.trim().length() && m.find(at) && m.start() == at) {
            tokens.add(m.group(1));
            at = m.end();
        }
        if (!expression.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("FormulaEngine: cannot read " + expression);
        }
        return tokens;
    }

    private Object or() {
        Object left = and();
        while (peekWord("OR")) {
            pos++;
            Object right = and();
            left = isTrue(left) || isTrue(right);
        }
        return left;
    }

    private Object and() {
        Object left = comparison();
        while (peekWord("AND")) {
            pos++;
            Object right = comparison();
            left = isTrue(left) && isTrue(right);
        }
        return left;
    }

    private Object comparison() {
        Object left = operand();
        if (pos < tokens.size() && tokens.get(pos).matches("<>|!=|>=|<=|=|>|<")) {
            String op = tokens.get(pos++);
            Object right = operand();
            int c = compare(left, right);
            switch (op) {
                case "=":
                    return c == 0;
                case "<>":
                case "!=":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                default:
                    return c <= 0;
            }
        }
        return left;
    }

    private Object operand() {
        String token = tokens.get(pos++);
        if (token.equals("(")) {
            Object value = or();
            pos++;
            return value;
        }
        if (token.startsWith("\"")) {
            return token.substring(1, token.length() - 1).replace("\"\"", "\"");
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
            return new BigDecimal(token);
        }
        if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE")) {
            return Boolean.valueOf(token.toLowerCase());
        }
        return params.get(token);
    }

    private boolean peekWord(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static int compare(Object a, Object b) {
        String sa = text(a);
        String sb = text(b);
        try {
            return new BigDecimal(sa).compareTo(new BigDecimal(sb));
        } catch (NumberFormatException e) {
            return sa.compareTo(sb);
        }
    }

    private static String text(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? "" : value.toString().trim();
    }
}
