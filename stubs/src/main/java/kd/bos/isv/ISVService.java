// Stand-in for the Kingdee platform's ISVService: the developer (ISV) of this environment, by id (setISVInfo: the
// host's); the platform's own developer, kingdee, when none is set.
package kd.bos.isv;

public class ISVService {

    private static ISVInfo isvInfo = new ISVInfo("kingdee");

    public static ISVInfo getISVInfo() {
        return isvInfo;
    }

    public static void setISVInfo(ISVInfo info) {
        isvInfo = info;
    }

    /** A developer, by id: the prefix of the keys it adds. */
    public static class ISVInfo {

        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
