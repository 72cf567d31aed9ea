// Stand-in for the Kingdee platform's Resources: the text given is the text in every language, filled with the args.
package kd.bos.util.resource;

public class Resources {

    public static String getString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
