/*
 * Asks the write-off service whether an org has a write-off plan; any result other than
 * Boolean.TRUE, including null, counts as false.
 */
package kd.bos.ext.scmc.chargeagainst.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public class WriteOffServiceHelper {

    /**
     * 业务组织是否启用了核销方案（核销服务）
     */
    public static boolean isWriteOffPlan(long orgId) {
        Object result = DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService",
                "isWriteOffPlan", new Object[]{orgId});
        return Boolean.TRUE.equals(result);
    }
}
