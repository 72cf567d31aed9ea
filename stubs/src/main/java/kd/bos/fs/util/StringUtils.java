// Stand-in for the Kingdee platform's kd.bos.fs.util.StringUtils.
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
