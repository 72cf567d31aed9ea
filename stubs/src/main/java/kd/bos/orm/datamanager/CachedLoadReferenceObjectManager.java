// Stand-in for the Kingdee platform's CachedLoadReferenceObjectManager: whether loading uses the referenced base data cache, per thread.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }
}
