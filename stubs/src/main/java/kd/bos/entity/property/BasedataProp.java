// Stand-in for the Kingdee platform's BasedataProp: a field that refers to a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Names the base data entity a field refers to; getComplexType returns the set type, otherwise
 * looks it up in EntityMetadataCache by that entity id, and isSysField is always false.
 */
public class BasedataProp extends DynamicProperty implements IFieldHandle, IComplexProperty {

    private String baseEntityId;

    public BasedataProp() {
        this(null, null);
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private DynamicObjectType complexType;

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    private DynamicProperty refIdProp;

    private String refIdPropName;

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referred entity. */
    public DynamicObjectType getComplexType() {
        return complexType != null ? complexType : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** Whether the other property refers to the same base data. */
    public boolean isFromSampleMaster(IDataEntityProperty property) {
        return property instanceof BasedataProp && baseEntityId.equals(((BasedataProp) property).getBaseEntityId());
    }

    @Override
    public boolean isSysField() {
        return false;
    }
}
