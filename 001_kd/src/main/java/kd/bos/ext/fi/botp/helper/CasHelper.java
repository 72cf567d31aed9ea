/*
 * Static helpers grouped in one class with no shared state: emptiness tests that treat zero
 * numbers and blank strings as empty, grouped decimal formatting, joining IDs into comma-separated
 * lists for IN clauses, null-tolerant equality, array merging, and thin wrappers over the
 * platform's business-data service and request context. Each method stands alone, so no call order
 * is required.
 */
package kd.bos.ext.fi.botp.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CasHelper {

    /**
     * Routes the value by its runtime type to the typed overloads, so zero Long, Integer and
     * BigDecimal values count as empty; a DynamicObject or any other unlisted type is empty only
     * when null.
     */
    public static boolean isEmpty(Object obj) {
        if (obj instanceof String && isEmpty((String) obj))
            return true;

        if (obj instanceof Long && isEmpty((Long) obj))
            return true;

        if (obj instanceof BigDecimal && isEmpty((BigDecimal) obj))
            return true;

        if (obj instanceof Integer && isEmpty((Integer) obj))
            return true;

        if (obj instanceof DynamicObjectCollection && isEmpty((DynamicObjectCollection) obj))
            return true;

        if (obj instanceof Collection && isEmpty((Collection) obj))
            return true;

        if (obj instanceof Object[] && isEmpty((Object[]) obj))
            return true;

        return obj == null;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmpty(Long l) {
        return l == null || l.longValue() == 0;
    }

    public static boolean isEmpty(Object[] param) {
        return param == null || param.length == 0;
    }

    public static boolean isEmpty(Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isEmpty(DynamicObject info) {
        return info == null;
    }

    public static boolean isEmpty(BigDecimal l) {
        // compareTo ignores scale, so both 0 and 0.00 are treated as empty.
        return l == null || l.compareTo(new BigDecimal("0")) == 0;
    }

    public static boolean isEmpty(Integer l) {
        return l == null || l.intValue() == 0;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    /**
     * Rounding uses DecimalFormat's default HALF_EVEN, so with scale 2 the value 1234567.891
     * becomes "1,234,567.89".
     */
    public static String formatDecimal(BigDecimal val, int scale) {
        // 实例化格式化对象
        DecimalFormat decimalFormat = new DecimalFormat();
        // 应用模式
        decimalFormat.applyPattern(CasHelper.toPattern(scale));
        // 将金额格式化
        return decimalFormat.format(val);
    }

    /**
     * Appends exactly scale zeros after the separator, so scale 3 gives "###,###,###,###,##0.000".
     */
    public static String toPattern(int scale) {
        StringBuilder s = new StringBuilder(25);
        s.append("###,###,###,###,##0.");

        for (int i = 0; i < scale; i++) {
            s.append('0');
        }
        return s.toString();
    }

    /**
     * An empty list throws, and elements are never quoted; [1, 2, 3] joins as "1, 2, 3", with the
     * last element written after the loop so no trailing separator appears.
     */
    public static String idListToInClause(List<Long> idList) {

        StringBuilder sb = new StringBuilder();
        if (idList.size() == 0) {
            throw new IllegalArgumentException("intList.size cannot be 0!");
        } else if (idList.size() == 1) {
            sb.append(idList.get(0));
        } else {
            Iterator<Long> it = idList.iterator();
            final int n = idList.size();
            for (int i = 0; i < n - 1; i++) {
                sb.append(it.next()).append(", ");
            }
            sb.append(it.next());
        }
        return sb.toString();
    }

    /**
     * Each ID is wrapped in single quotes as-is, and entries are separated by a comma, a space and
     * a newline, so ["a", "b"] becomes "'a', \n'b'".
     */
    public static String idsToInClause(List<String> idList) {

        StringBuilder sb = new StringBuilder();
        if (idList.size() == 0) {
            throw new IllegalArgumentException("intList.size cannot be 0!");
        } else if (idList.size() == 1) {
            sb.append('\'').append(idList.get(0)).append('\'');
        } else {
            Iterator<String> it = idList.iterator();
            final int n = idList.size();
            for (int i = 0; i < n - 1; i++) {
                sb.append('\'').append(it.next()).append('\'').append(", \n");
            }
            sb.append('\'').append(it.next()).append('\'');
        }
        return sb.toString();
    }

    /**
     * Every element must be non-null with a primary key, since getPkValue().toString() is called
     * on each without checks.
     */
    public static List<String> getIdList(DynamicObject[] infos) {
        List<String> idList = new ArrayList<String>(infos.length);
        for (DynamicObject info : infos) {
            idList.add(info.getPkValue().toString());
        }
        return idList;
    }

    /**
     * Delegates straight to BusinessDataServiceHelper.loadSingle with no lookup of its own.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /**
     * printStackTrace writes the full trace, including any causes, into the in-memory writer, and
     * flush makes sure it all reaches the string.
     */
    public static String getStackTraceMessage(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        writer.flush();
        return sw.toString();
    }

    /**
     * 判断两个对象是否相等，null 也认为是相等的。
     */
    public static boolean isEquals(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        } else if (obj1 != null && obj2 != null) {
            // Values of different classes are never equal, so Integer 1 and Long 1 compare false.
            if (obj1.getClass().equals(obj2.getClass())) {
                if (obj1 instanceof BigDecimal) {
                    // compareTo makes 1.0 and 1.00 equal, unlike BigDecimal.equals.
                    return ((BigDecimal) obj1).compareTo((BigDecimal) obj2) == 0;

                } else if (obj1 instanceof DynamicObject) {
                    // Entities are matched only by primary key; a null key on obj1 would throw
                    // here.
                    return ((DynamicObject) obj1).getPkValue().equals(((DynamicObject) obj2).getPkValue());

                } else {
                    return obj1.equals(obj2);
                }
            }
            return false;
        } else {
            // A blank string equals null, so "  " against null returns true.
            if (obj2 == null && obj1 instanceof String) {
                return StringUtils.isBlank(obj1);
            } else if (obj1 == null && obj2 instanceof String) {
                return StringUtils.isBlank(obj2);
            } else {
                return false;
            }
        }
    }

    public static String removeFieldPrefix(String field) {
        int index = field.indexOf('.');
        // A dot at index 0 is ignored and the whole string kept; otherwise only the text before
        // the first dot is dropped, so "a.b.c" becomes "b.c".
        index = index > 0 ? ++index : 0;
        return field.substring(index);
    }

    public static <T> T[] mergeArrays(T[] t1, T[] t2) {
        // The result takes t1's runtime array type, and t2's elements are copied in after t1's.
        T[] copyOf = Arrays.copyOf(t1, t1.length + t2.length);
        for (int i = 0; i < t2.length; i++) {
            copyOf[i + t1.length] = t2[i];
        }
        return copyOf;
    }

    public static <T> T[] mergeArrays(T[] t1, T t2) {
        // Grows t1 by one slot and stores t2 there, leaving t1 itself unchanged.
        T[] copyOf = Arrays.copyOf(t1, t1.length + 1);
        copyOf[t1.length] = t2;
        return copyOf;
    }

    public static Long getCurrentUser() {
        // Reads the user ID from the current request context and returns it as a Long.
        return Long.valueOf(RequestContext.get().getUserId());
    }
}
