// Stand-in for the Kingdee platform's MainEntityType: the type of a bill or base data entity, primary key id.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

import kd.bos.entity.property.LongProp;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {

    private String dbRouteKey;

    public MainEntityType(String name) {
        super(name);
        addProperty(new LongProp("id"));
    }

    private String bizAppNumber;

    /** The number of the app the entity belongs to; the host sets it (setBizAppNumber). */
    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** The main organization field: the type's MainOrgProp, if the host registered one. */
    public kd.bos.entity.property.MainOrgProp getMainOrgProperty() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof kd.bos.entity.property.MainOrgProp) {
                return (kd.bos.entity.property.MainOrgProp) property;
            }
        }
        return null;
    }

    /** The entities of the type by key: the main entity and its entries (at any depth) registered as EntityTypes. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        addEntries(this, entities);
        return entities;
    }

    private static void addEntries(DynamicObjectType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    entities.put(property.getName(), (EntityType) itemType);
                }
                addEntries(itemType, entities);
            }
        }
    }

    private String appId;

    /** The app of the entity (the host's, setAppId). */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** A copy of the type (the form's runtime type), sharing the properties registered so far. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The number of the extension the type is known by; a type not extended has its own name. */
    public String getExtendName() {
        return getName();
    }

    /** The primary key property (id). */
    public LongProp getPrimaryKey() {
        return (LongProp) getProperty("id");
    }

    /** The route key of the entity's database; the host sets it (setDBRouteKey). */
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    private String alias;

    /** The table of the entity; the host sets it (setAlias). */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The properties of the type by name, then those of its entries (at any depth). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
        }
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                fields.putIfAbsent(property.getName(), property);
            }
        }
        return fields;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    private String mainOrg;

    /** The field of the entity's main organization; the host sets it (setMainOrg), none by default. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    private LocaleString displayName;

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
