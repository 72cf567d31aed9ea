// Stand-in for the Kingdee platform's kd.bos.dataentity.utils.StringUtils; hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static String join(Object[] array, char separator) {
        return org.apache.commons.lang3.StringUtils.join(array, separator);
    }
}
