// Stand-in for the Kingdee platform's DispatchService: calls a service of an app's service factory by name.
// In process: the factory class's static getService(name) gives the service, whose method is called by name.
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchService {

    public Object invoke(String factoryQualifiedPrefix, String appServiceName, String methodName, Object... params) {
        try {
            Object service = Class.forName(factoryQualifiedPrefix).getMethod("getService", String.class)
                    .invoke(null, appServiceName);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalStateException("no method " + appServiceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(factoryQualifiedPrefix + "." + appServiceName, e);
        }
    }
}
