// Stand-in for the Kingdee platform's SystemPropertyUtils: a system property of a tenant (key.tenant), else the key's.
package kd.bos.session;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        String value = System.getProperty(key + "." + tenantId);
        return value != null ? value : System.getProperty(key);
    }
}
