// Stand-in for the Kingdee platform's FormMetadataCache: the runtime configuration of forms. The host holds the
// forms' design: registerFormConfig is the stand-in's setter; a form not registered is captioned by its number.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, id -> new FormConfig(new LocaleString(id)));
    }

    public static void registerFormConfig(String formId, FormConfig config) {
        CONFIGS.put(formId, config);
    }

    private static final Map<String, FormConfig> LIST_CONFIGS = new ConcurrentHashMap<>();

    /** The configuration of the F7 list of an entity; null when the host designed none (registerListFormConfig). */
    public static FormConfig getListFormConfig(String entityId) {
        return LIST_CONFIGS.get(entityId);
    }

    public static void registerListFormConfig(String entityId, FormConfig config) {
        LIST_CONFIGS.put(entityId, config);
    }
}
