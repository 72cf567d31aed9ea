// Stand-in for the Kingdee platform's MutexHelper: network-control locks on bills, in process. A lock is held
// by entity, bill id and operation; asking again from the same page succeeds, from another page fails.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder errorMsg) {
        String key = key(lockInfo.getEntityKey(), lockInfo.getOperationKey(), lockInfo.getDataObjId());
        String holder = LOCKS.putIfAbsent(key, view.getPageId());
        if (holder == null || holder.equals(view.getPageId())) {
            return true;
        }
        errorMsg.append("数据").append(lockInfo.getBillNo() == null ? lockInfo.getDataObjId() : lockInfo.getBillNo())
                .append("已被锁定，请稍后再试。");
        return false;
    }

    public static boolean release(String entityKey, String operationKey, String dataObjId) {
        return LOCKS.remove(key(entityKey, operationKey, dataObjId)) != null;
    }

    /** Whether a lock is held on the bill for the operation. */
    public static boolean isLocked(String entityKey, String operationKey, String dataObjId) {
        return LOCKS.containsKey(key(entityKey, operationKey, dataObjId));
    }

    private static String key(String entityKey, String operationKey, String dataObjId) {
        return entityKey + '/' + operationKey + '/' + dataObjId;
    }
}
