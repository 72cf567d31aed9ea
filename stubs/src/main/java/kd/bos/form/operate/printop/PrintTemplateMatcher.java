// Stand-in for the Kingdee platform's PrintTemplateMatcher: the print template of a bill by its bill type, from
// the personal print setting ("basesetting": bill type id -> template id) or else from the bill type's own
// default template ("printtpl"). The bill types come from the caches the caller filled.
package kd.bos.form.operate.printop;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PrintTemplateMatcher {

    private final Map<String, Object> printSetting;

    private final Map<Long, DynamicObject> billTypeObjCache;

    private final Map<Object, Long> billidToBillTypeId;

    public PrintTemplateMatcher(Map<String, Object> printSetting, Map<Long, DynamicObject> billTypeObjCache,
                                Map<Object, Long> billidToBillTypeId, boolean isPc) {
        this.printSetting = printSetting;
        this.billTypeObjCache = billTypeObjCache;
        this.billidToBillTypeId = billidToBillTypeId;
    }

    public Object getTemplateBySetting(Object pkId) {
        Long billTypeId = billidToBillTypeId.get(pkId);
        Object baseSetting = printSetting == null ? null : printSetting.get("basesetting");
        return billTypeId != null && baseSetting instanceof Map ? ((Map<?, ?>) baseSetting).get(billTypeId.toString()) : null;
    }

    public String getTemplateByDefault(Object pkId) {
        Long billTypeId = billidToBillTypeId.get(pkId);
        DynamicObject billType = billTypeId == null ? null : billTypeObjCache.get(billTypeId);
        Object template = billType == null ? null : billType.get("printtpl");
        if (template instanceof DynamicObject) {
            template = ((DynamicObject) template).getPkValue();
        }
        return template == null ? null : template.toString();
    }
}
