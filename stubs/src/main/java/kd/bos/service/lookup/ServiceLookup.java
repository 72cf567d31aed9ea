// Stand-in for the Kingdee platform's ServiceLookup: finds the service of an app; every app runs in this one
// process, so the app's service is the one in-process instance.
package kd.bos.service.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLookup {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** The service app an app's services run in: here the app itself. */
    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static Object lookup(Class<?> serviceClass, String serviceAppId) {
        return SERVICES.computeIfAbsent(serviceClass, c -> {
            try {
                return c.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(c.getName(), e);
            }
        });
    }
}
