// Stand-in for the Kingdee platform's IFieldHandle: a property that is a field of a form.
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isSysField();

    /** Whether the field's value goes with a copied row. */
    default boolean isCopyable() {
        return true;
    }
}
