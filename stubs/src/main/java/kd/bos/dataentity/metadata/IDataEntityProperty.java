// Stand-in for the Kingdee platform's IDataEntityProperty: a property of an entity type, by name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
