// Stand-in for the Kingdee platform's IFieldHandle: a property that is a field of a form.
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isSysField();
}
