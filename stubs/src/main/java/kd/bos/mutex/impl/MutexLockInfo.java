// Stand-in for the Kingdee platform's MutexLockInfo: what a network-control lock is asked for (a bill's id and
// number, the lock group, the entity and the operation).
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String dataObjId;
    private final String billNo;
    private final String groupId;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String resource;

    public MutexLockInfo(String dataObjId, String billNo, String groupId, String entityKey, String operationKey,
                         boolean strict, String resource) {
        this.dataObjId = dataObjId;
        this.billNo = billNo;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.resource = resource;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public String getResource() {
        return resource;
    }
}
