/*
 * Close-period check that delegates wholly to GlClosePeriodUtil with the VOUCHER_CONSISTENT item;
 * its result is returned unchanged and any exception reaches the caller.
 */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;

/**
 * 检查凭证表分录的数据正确性
 */
public class VoucherConsistentCheckPlugin implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        try {
            return GlClosePeriodUtil.invokeGLClosePeriodCheckService(GLClosePeriodCheckItem.VOUCHER_CONSISTENT, context);
        } catch (Exception e) {
            throw e;
        }
    }
}
