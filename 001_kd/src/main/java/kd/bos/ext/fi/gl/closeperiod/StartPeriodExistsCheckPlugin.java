/*
 * Close-period check that delegates wholly to GlClosePeriodUtil with the EXISTS_STARTPERIOD item;
 * its result is returned unchanged and any exception reaches the caller.
 */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;

/**
 * 检查账簿是否设置启用期间
 */
public class StartPeriodExistsCheckPlugin implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        try {
            return GlClosePeriodUtil.invokeGLClosePeriodCheckService(GLClosePeriodCheckItem.EXISTS_STARTPERIOD, context);
        } catch (Exception e) {
            throw e;
        }
    }
}
