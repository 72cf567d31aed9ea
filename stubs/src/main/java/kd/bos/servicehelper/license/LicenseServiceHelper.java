// Stand-in for the Kingdee platform's licence service: it always answers that there is no licence.
// Nothing turns it on.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "没有许可：" + groupNumber);
    }
}
