// Stand-in for the Kingdee platform's licence service: it always answers that there is no licence.
// Nothing turns it on.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "没有许可：" + groupNumber);
    }

    /** The product version: one of the 1.0-3.0 line. */
    public static String getProductVersion() {
        return "3.0";
    }

    /** The mode type of the installation: 1, a plain one (not the type 3 that needs no feature licence). */
    public static int getModeType() {
        return 1;
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber, Long userId) {
        return new LicenseCheckResult(false, "没有许可：" + appId + "/" + bizObjNumber);
    }
}
