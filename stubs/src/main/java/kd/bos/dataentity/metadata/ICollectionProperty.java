// Stand-in for the Kingdee platform's ICollectionProperty: a property whose value is rows of its item type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
