// Stand-in for the Kingdee platform's CachedLoadReferenceObjectManager: whether loading uses the referenced base data cache, per thread.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    /**
     * The flag is ignored in this stub, which keeps no base data cache, unlike the platform, which
     * switches that cache.
     */
    public static void disableRefBasedataCache(boolean disable) {
    }
}
