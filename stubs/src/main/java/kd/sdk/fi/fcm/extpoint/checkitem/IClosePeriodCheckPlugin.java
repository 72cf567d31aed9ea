// Stand-in for the Kingdee platform SDK's IClosePeriodCheckPlugin: a close-period check item plug-in of the SDK.
package kd.sdk.fi.fcm.extpoint.checkitem;

public interface IClosePeriodCheckPlugin {

    CheckResult execute(CheckContext context) throws Throwable;
}
