// Stand-in for the Kingdee platform's IValidatorHanlder: a property that tells whether a value is its empty value.
package kd.bos.entity.validate;

public interface IValidatorHanlder {

    IValueComparator getValueComparator();
}
