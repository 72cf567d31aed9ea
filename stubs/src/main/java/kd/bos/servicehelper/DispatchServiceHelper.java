// Stand-in for the Kingdee platform's DispatchServiceHelper: other clouds' microservices, registered by
// cloud, app and service name (registerService: the host's, in tests the test's). A registered service
// object is called by method name; without one the call answers null. Every call is recorded (getCalls).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private static final List<ServiceCall> CALLS = new CopyOnWriteArrayList<>();

    public static void registerService(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + '/' + appId + '/' + serviceName, service);
    }

    /** The calls made so far, oldest first. */
    public static List<ServiceCall> getCalls() {
        return new ArrayList<>(CALLS);
    }

    /** Forgets the registered services and the calls: the host starts again. */
    public static void reset() {
        SERVICES.clear();
        CALLS.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        CALLS.add(new ServiceCall(cloudId, appId, serviceName, methodName, params));
        Object service = SERVICES.get(cloudId + '/' + appId + '/' + serviceName);
        if (service == null) {
            return null;
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    method.setAccessible(true);
                    return (T) method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new IllegalStateException(serviceName + "." + methodName, e);
                }
            }
        }
        throw new IllegalStateException("no method " + serviceName + "." + methodName);
    }

    /** One recorded call of a microservice. */
    public static class ServiceCall {
        public final String cloudId;
        public final String appId;
        public final String serviceName;
        public final String methodName;
        public final Object[] params;

        ServiceCall(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
            this.cloudId = cloudId;
            this.appId = appId;
            this.serviceName = serviceName;
            this.methodName = methodName;
            this.params = params;
        }
    }
}
