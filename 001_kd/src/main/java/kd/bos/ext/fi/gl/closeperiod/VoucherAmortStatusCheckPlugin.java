/*
 * Close-period check that delegates wholly to GlClosePeriodUtil with the VOUCHERAMORT_STATUS item;
 * its result is returned unchanged and any exception reaches the caller.
 */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;

/**
 * 检查凭证是否摊销
 */
public class VoucherAmortStatusCheckPlugin implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        try {
            return GlClosePeriodUtil.invokeGLClosePeriodCheckService(GLClosePeriodCheckItem.VOUCHERAMORT_STATUS, context);
        } catch (Exception e) {
            throw e;
        }
    }
}
