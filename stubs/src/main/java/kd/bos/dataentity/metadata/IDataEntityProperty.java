// Stand-in for the Kingdee platform's IDataEntityProperty: a property of an entity type, by name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends java.io.Serializable {

    String getName();

    /** The Java type of the property's values. */
    default Class<?> getPropertyType() {
        return Object.class;
    }

    /** The property's value on the data entity. */
    default Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }

    /** The type the property belongs to. */
    default IDataEntityType getParent() {
        return null;
    }

    /** The caption of the property, or null. */
    default LocaleString getDisplayName() {
        return null;
    }

    /** The column of the property in its table, or null. */
    default String getAlias() {
        return null;
    }
}
