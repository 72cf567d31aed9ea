// Stand-in for the Kingdee platform's RollbackOperationArgs: the operation whose transaction was rolled back.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {

    private final String operationKey;

    private final DynamicObject[] dataEntities;

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntities;
    }
}
