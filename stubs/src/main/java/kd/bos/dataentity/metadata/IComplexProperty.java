// Stand-in for the Kingdee platform's IComplexProperty: a property whose value is one object of another type.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    /** The type of the referred object. */
    IDataEntityType getComplexType();
}
