// Stand-in for the Kingdee platform's PermCommonUtil: whether the permission log is on.
// The host holds the setting: setEnablePermLog is the stand-in's setter, no platform call.
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    private static volatile boolean enablePermLog;

    public static void setEnablePermLog(boolean enable) {
        enablePermLog = enable;
    }

    public static boolean isEnablePermLog() {
        return enablePermLog;
    }
}
