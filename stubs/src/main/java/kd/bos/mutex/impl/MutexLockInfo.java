// Stand-in for the Kingdee platform's MutexLockInfo: what a network-control lock is asked for (a bill's id and
// number, the lock group, the entity and the operation).
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String dataObjId;
    private final String billNo;
    private final String entityKey;
    private final String operationKey;

    public MutexLockInfo(String dataObjId, String billNo, String groupId, String entityKey, String operationKey,
                         boolean strict, String resource) {
        this.dataObjId = dataObjId;
        this.billNo = billNo;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
