package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {

    /**
     * 执行自定义结账检查逻辑
     * @param context context
     * @return CheckResult
     * @throws Throwable Throwable
     */
    CheckResult execute(CheckContext context) throws Throwable;
}
