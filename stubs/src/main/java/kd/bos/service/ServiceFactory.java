// Stand-in for the Kingdee platform's ServiceFactory: the platform's services by interface. The operation log
// (ILogService) is the stand-in's in-memory AppLogService, the schedule service (ScheduleManager) the stand-in's.
// A microservice by name is an instance of the class its app names for it in mservice.properties (name=class).
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.api.ILogService;
import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ILogService.class, AppLogService.INSTANCE);
        SERVICES.put(ScheduleManager.class, new ScheduleManager());
    }

    private static final Map<String, Object> SERVICES_BY_NAME = new ConcurrentHashMap<>();

    public static Object getService(String serviceName) {
        return SERVICES_BY_NAME.computeIfAbsent(serviceName, name -> {
            try {
                java.util.Enumeration<java.net.URL> lists = ServiceFactory.class.getClassLoader().getResources("mservice.properties");
                while (lists.hasMoreElements()) {
                    java.util.Properties services = new java.util.Properties();
                    try (java.io.InputStream in = lists.nextElement().openStream()) {
                        services.load(in);
                    }
                    if (services.containsKey(name)) {
                        return Class.forName(services.getProperty(name)).getDeclaredConstructor().newInstance();
                    }
                }
            } catch (java.io.IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + name, e);
            }
            throw new IllegalArgumentException("no service " + name);
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type);
    }
}
