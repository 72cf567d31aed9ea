/*
 * Loads a class by name, caches the Class object, and returns a fresh instance of it only if it
 * implements IWfManualExtService.
 */
package kd.bos.ext.scmc.wirteoff.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ext.scmc.wirteoff.wfmanual.IWfManualExtService;

/**
 * 按类名取手工核销扩展插件，未实现扩展服务的插件返回null
 */
public class WfPluginFactory {

    /**
     * Shares loaded classes across threads. Instances are not cached, so every successful call
     * builds a new object.
     */
    private static final Map<String, Class<?>> PLUGIN_CLASSES = new ConcurrentHashMap<>(16);

    public static IWfManualExtService getPlugin(String className) {
        try {
            // className must not be null, because ConcurrentHashMap.get throws
            // NullPointerException on a null key and that exception is not caught here. Two
            // threads that miss at the same time may both load the class; the later put stores the
            // same Class again.
            Class<?> pluginClass = PLUGIN_CLASSES.get(className);
            if (pluginClass == null) {
                pluginClass = Class.forName(className);
                PLUGIN_CLASSES.put(className, pluginClass);
            }
            // A class that loads but does not implement the interface stays cached, and every call
            // for it returns null.
            if (!IWfManualExtService.class.isAssignableFrom(pluginClass)) {
                return null;
            }
            return (IWfManualExtService) pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
