// Stand-in for the Kingdee platform's ResManager: the text given is the text in every language.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
