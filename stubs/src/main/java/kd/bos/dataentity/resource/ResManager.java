// Stand-in for the Kingdee platform's ResManager: the text given is the text in every language; loadResFormat
// formats it with the arguments given.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text; with args, the text formatted with them (String.format), as the platform does. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String LoadKDString(String text, String resourceId) {
        return text;
    }

    public static String loadResFormat(String text, String resourceId) {
        return text;
    }

    /** The text formatted with the args (String.format: "%1$s" and the like). */
    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        return String.format(text, args);
    }
}
