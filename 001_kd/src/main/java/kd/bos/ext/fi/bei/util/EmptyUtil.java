/*
 * Checks values of several types for emptiness. A string is empty when null or only whitespace; a
 * Long, Integer or BigDecimal when null or zero; a Collection or DynamicObjectCollection when null
 * or without elements; and a DynamicObject only when null. isEmpty(Object) picks the check by
 * runtime type and treats any other type as empty only when null, and the isNoEmpty forms negate
 * these results.
 */
package kd.bos.ext.fi.bei.util;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 空值判断工具类
 */

public class EmptyUtil extends StringUtils {
	public static boolean isNoEmpty(String string) {
		return !isEmpty(string);
	}

	public static boolean isEmpty(String s) {
		// Trimming makes "  " count as empty.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmpty(Long l) {
		return l == null || l == 0L;
	}

	public static boolean isEmpty(BigDecimal l) {
		// compareTo ignores scale, so 0.00 counts as empty even though it does not equal new
		// BigDecimal("0").
		return l == null || l.compareTo(new BigDecimal("0")) == 0;
	}

	public static boolean isEmpty(Integer l) {
		return l == null || l == 0;
	}

	public static boolean isNoEmpty(Object o) {
		return !isEmpty(o);
	}

	public static boolean isNoEmpty(BigDecimal o) {
		return !isEmpty(o);
	}

	public static boolean isNoEmpty(Long l) {
		return !isEmpty(l);
	}
	
	/**
	 * Dispatches on runtime type; a type with no branch, such as a Double of 0.0, falls through to
	 * the null test and is not empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj instanceof String && isEmpty((String) obj)) {
			return true;
		}else if (obj instanceof Long && isEmpty((Long) obj)) {
			return true;
		}else if (obj instanceof BigDecimal && isEmpty((BigDecimal) obj)) {
			return true;
		}else if (obj instanceof Integer && isEmpty((Integer) obj)) {
			return true;
		}else if (obj instanceof DynamicObject && isEmpty((DynamicObject) obj)) {
			return true;
		}else if (obj instanceof DynamicObjectCollection && isEmpty((DynamicObjectCollection) obj)) {
			return true;
		}else if (obj instanceof Collection && isEmpty((Collection) obj)) {
			return true;
		}else if (obj instanceof Object[] && isEmpty((Object[]) obj)) {
			return true;
		}

		return obj == null;
	}

	public static boolean isEmpty(Object[] param) {
		// Only the first element is checked, so {null, "a"} is empty but {"a", null} is not.
		return param == null || param.length == 0 || EmptyUtil.isEmpty(param[0]);
	}

	public static boolean isNoEmpty(Object[] param) {
		return !isEmpty(param);
	}

	public static boolean isEmpty(Collection coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isNoEmpty(DynamicObjectCollection coll) {
		return !isEmpty(coll);
	}

	public static boolean isEmpty(DynamicObjectCollection coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isEmpty(DynamicObject info) {
		return info == null;
	}

	public static boolean isNoEmpty(DynamicObject info) {
		return !isEmpty(info);
	}

	/**
	 * Returns true at the first element that is empty by the rules above and false when there is
	 * none, including a call with no arguments. Integer has no branch of its own here, but the
	 * last branch sends an Integer 0 through isEmpty(Object), so it counts as empty.
	 */
	public static boolean isAnyoneEmpty(Object... objects) {
		for(int i=0; i< objects.length; i++) {
			if (objects[i] instanceof String && isEmpty((String) objects[i])) {
				return true;
			}else if (objects[i] instanceof Long && isEmpty((Long) objects[i])) {
				return true;
			}else if (objects[i] instanceof BigDecimal && isEmpty((BigDecimal) objects[i])) {
				return true;
			}else if (objects[i] instanceof DynamicObject && isEmpty((DynamicObject) objects[i])) {
				return true;
			}else if (objects[i] instanceof DynamicObjectCollection && isEmpty((DynamicObjectCollection) objects[i])){
				return true;
			}else if (objects[i] instanceof Collection && isEmpty((Collection) objects[i])) {
				return true;
			}else if (objects[i] instanceof Object[] && isEmpty((Object[]) objects[i])) {
				return true;
			}else if (isEmpty(objects[i])) {
				return true;
			}
		}
		return false;
	}
}
