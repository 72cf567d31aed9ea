// Stand-in for the Kingdee platform's QFilter: a condition on an entity's fields, joined with and/or.
// The in-memory store evaluates it in Java against a DynamicObject (test); comparisons with a missing
// value are false, as in SQL, and "= null" / "!= null" mean is null / is not null.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;

    private final String cp;

    private Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Points the filter at another property (its nested filters unchanged). */
    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    /** The filter as an expression: "(field CP value AND|OR ...)", texts and dates in quotes, lists in parentheses. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp.trim().toUpperCase());
        if (value != null) {
            text.append(' ').append(valueText(value));
        }
        for (Object[] nest : nests) {
            text.append((Boolean) nest[0] ? " AND " : " OR ").append(nest[1]);
        }
        return text.append(')').toString();
    }

    private static String valueText(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            StringBuilder list = new StringBuilder("(");
            for (Object one : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                list.append(list.length() > 1 ? ", " : "").append(valueText(one));
            }
            return list.append(')').toString();
        }
        Object plain = normalize(value);
        if (plain instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) plain) + "'";
        }
        return plain instanceof String ? "'" + plain + "'" : String.valueOf(plain);
    }

    /** The filter as text (its Java serialized form in Base64), read back by fromSerializedString. */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        byte[] bytes = java.util.Base64.getDecoder().decode(text);
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized QFilter: " + text, e);
        }
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the compared value (the platform's own hook, used where a filter's value is narrowed). */
    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether every filter holds for the object; no filters hold for all. */
    public static boolean test(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the filter, with what is joined to it from left to right, holds for the object. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        if (FTLIKE.equalsIgnoreCase(cp.trim())) {
            for (String field : property.split(",")) {
                if (new QFilter(field.trim(), "like", "%" + value + "%").testSelf(obj)) {
                    return true;
                }
            }
            return false;
        }
        List<Object> fieldValues = new ArrayList<>();
        collect(obj, property.split("\\."), 0, fieldValues);
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        for (Object fieldValue : fieldValues) {
            if (matches(op, normalize(fieldValue))) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, index, out);
            }
        } else if (index == path.length) {
            out.add(current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, out);
        } else {
            out.add(null);
        }
    }

    private boolean matches(String op, Object fieldValue) {
        if ("is null".equals(op) || (value == null && "=".equals(op))) {
            return fieldValue == null;
        }
        if ("is not null".equals(op) || (value == null && ("!=".equals(op) || "<>".equals(op)))) {
            return fieldValue != null;
        }
        if (fieldValue == null) {
            return false;
        }
        switch (op) {
            case "=":
                return compare(fieldValue, value) == 0;
            case "!=":
            case "<>":
                return compare(fieldValue, value) != 0;
            case ">":
                return compare(fieldValue, value) > 0;
            case ">=":
                return compare(fieldValue, value) >= 0;
            case "<":
                return compare(fieldValue, value) < 0;
            case "<=":
                return compare(fieldValue, value) <= 0;
            case "in":
                return in(fieldValue);
            case "not in":
                return !in(fieldValue);
            case "like":
                return like(fieldValue);
            case "not like":
                return !like(fieldValue);
            default:
                throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private boolean in(Object fieldValue) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object one : values) {
            if (one != null && compare(fieldValue, one) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object fieldValue) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(fieldValue.toString()).matches();
    }

    /** Compares a field value, already normalized, with a filter value. */
    private static int compare(Object a, Object filterValue) {
        Object b = normalize(filterValue);
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    /**
     * A filter from a simple expression: "field op ?" conditions joined with "and", each ? taking the next param
     * (a value written in place of ? is taken as it is, without quotes).
     */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                "^\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|(?i:not in|in|not like|like))\\s*(.+?)\\s*$");
        QFilter result = null;
        int next = 0;
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher m = pattern.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of: cannot read " + part);
            }
            Object value = "?".equals(m.group(3)) ? params[next++] : m.group(3).replaceAll("^'|'$", "");
            QFilter one = new QFilter(m.group(1), m.group(2), value);
            result = result == null ? one : result.and(one);
        }
        return result;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /** A copy of the filter and of what is joined to it. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /**
     * The filters that, joined with and, make this one: the head and each filter joined to it with and; a filter
     * with an or in it stays whole.
     */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (Object[] nest : nests) {
            if (!(Boolean) nest[0]) {
                return new QFilter[]{this};
            }
        }
        parts.add(new QFilter(property, cp, value));
        for (Object[] nest : nests) {
            parts.addAll(Arrays.asList(((QFilter) nest[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    /** The filters joined to this one, in order; deep: the stand-in answers the direct ones either way. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (Object[] nest : nests) {
            result.add(new QFilterNest((Boolean) nest[0] ? "AND" : "OR", (QFilter) nest[1]));
        }
        return result;
    }

    /** A filter joined to another with and / or. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }
    }

    private static final String FTLIKE = "ftlike";

    /** A full-text match: any of the fields (kept comma-joined as the property) contains the value. */
    public static QFilter ftlike(String value, String... properties) {
        return new QFilter(String.join(",", properties), FTLIKE, value);
    }

    public String getCP() {
        return cp;
    }
}
