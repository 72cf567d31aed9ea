// Stand-in for the Kingdee platform's DynamicObject: values kept by property name, in lower case as the platform's
// metadata keys are, so that a name is found in any case. A dotted name (org.id) walks through the referenced object;
// the primary key is the id value.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class DynamicObject implements DataEntityBase {

    private final DynamicObjectType dynamicObjectType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObject(DynamicObjectType dynamicObjectType, boolean isQueryObj) {
        this(dynamicObjectType);
    }

    /** Initialising values in bulk: the stand-in sets values one by one, so begin and end mark nothing. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public boolean containsProperty(String name) {
        return dynamicObjectType.getProperty(name) != null;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        name = name.toLowerCase();
        if (!values.containsKey(name) && name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            // the id of a reference field (org_id beside org), as the platform keeps it
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        Object current = this;
        for (String part : name.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).get(part);
        }
        return current;
    }

    public void set(String name, Object value) {
        if (dynamicObjectType.getProperty(name) == null) {
            dynamicObjectType.addProperty(new DynamicProperty(name));
        }
        values.put(name.toLowerCase(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /** A decimal value; a decimal not set reads as 0, as on the platform. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    /** The rows of an entry; an entry not set yet reads as an empty collection of the entry's item type. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        IDataEntityProperty property = dynamicObjectType.getProperty(name);
        if (!(property instanceof DynamicCollectionProperty)) {
            property = new EntryProp(name, new DynamicObjectType(name));
            dynamicObjectType.addProperty(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(
                ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this);
        values.put(name.toLowerCase(), rows);
        return rows;
    }

    /** The values as they are kept: the in-memory store copies an object through them. */
    public Map<String, Object> getValues() {
        return values;
    }
}
