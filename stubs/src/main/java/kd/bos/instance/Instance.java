// Stand-in for the Kingdee platform's Instance: the cluster this process runs in (system property clusterName).
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName", "cosmic");
    }
}
