// Stand-in for the Kingdee platform's IValueComparator, the value comparator of a property:
// compareValue is true for an empty value.
package kd.bos.entity.validate;

public interface IValueComparator {

    boolean compareValue(Object value);
}
