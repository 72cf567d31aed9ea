// Stand-in for the Kingdee platform's EntityOperationContext, the context of a server operation: the entity of the
// operation and the bills it runs on.
package kd.bos.service.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityOperationContext {

    private String entityTypeId;

    private DynamicObject[] dataEntities;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
