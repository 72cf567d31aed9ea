// Stand-in for the Kingdee platform's PrivacyCenterServiceHelper: whether a field is stored encrypted.
// The host holds the privacy settings: addEncryptField is the stand-in's setter, no platform call.
package kd.bos.servicehelper.privacy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {

    private static final Set<IDataEntityProperty> ENCRYPT_FIELDS = ConcurrentHashMap.newKeySet();

    public static void addEncryptField(IDataEntityProperty property) {
        ENCRYPT_FIELDS.add(property);
    }

    public static boolean isEncryptField(IDataEntityProperty property) {
        return property != null && ENCRYPT_FIELDS.contains(property);
    }
}
