// Stand-in for the Kingdee platform's DynamicObjectType: an entity type with its properties by name, in any case.
// A property that is set on an object of the type and not registered yet is added (the type grows).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private final String name;

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id"));
    }

    public String getName() {
        return name;
    }

    private LocaleString displayName;

    /** The type's name as users read it (the host's, setDisplayName); its number when none is set. */
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName.toLowerCase());
    }

    /** A property of the type or, when it has none of the name, of one of its entries (at any depth). */
    public IDataEntityProperty findProperty(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName.toLowerCase());
        for (IDataEntityProperty entry : properties.values()) {
            if (property == null && entry instanceof DynamicCollectionProperty) {
                property = ((DynamicCollectionProperty) entry).getDynamicCollectionItemPropertyType()
                        .findProperty(propertyName);
            }
        }
        return property;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.put(property.getName().toLowerCase(), property);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    /** Registers a property that refers to an object of another type. */
    public void registerComplexProperty(IDataEntityProperty property) {
        addProperty(property);
    }

    /** The route key of the type's database; the stand-in keeps route keys for main entities only. */
    public String getDBRouteKey() {
        return null;
    }

    /** The table of the type; the stand-in keeps tables for main entities only (MainEntityType.setAlias). */
    public String getAlias() {
        return null;
    }

    /** A new object of the type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
