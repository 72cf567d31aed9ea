// Stand-in for the Kingdee platform's DynamicProperty: a simple property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty implements IDataEntityProperty {

    private String name;

    private DynamicObjectType parent;

    private Class<?> propertyType = Object.class;

    public DynamicProperty(String name) {
        this.name = name;
    }

    /** A property whose values are of the Java type given (a date field: Date.class). */
    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The type the property belongs to (set when it is added to the type). */
    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setName(String name) {
        this.name = name;
    }

    private boolean dbIgnore;

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    private LocaleString displayName;

    private String alias;

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
