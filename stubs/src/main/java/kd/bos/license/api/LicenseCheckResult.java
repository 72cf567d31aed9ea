// Stand-in for the Kingdee platform's LicenseCheckResult.
package kd.bos.license.api;

public class LicenseCheckResult {

    private final boolean hasLicense;

    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
