/*
 * Groups event IDs by the source they should be read from. Events whose event class is on the new
 * app version go under a table name derived from the class number, and the rest go under
 * "ai_event". Whether the event class metadata has an appversion field is checked once and kept in
 * a static flag. Without that field, every ID goes under "ai_event" and no query runs.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.v2.fah.constant.AppVersionEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtDataQueryHelper {
    /**
     * Null until the first check, then whether "ai_eventclass" has an appversion property.
     */
    private static Boolean metaUpdated = null;

    /**
     * 按源单据类型对事件ID分组
     */
    public static Map<String, List<Long>> groupByBillType(Collection<Long> ids){
        Map<String, List<Long>> billTypeGroup = new HashMap<>(8);

        if (!checkMetaUpdated()) {
            billTypeGroup.put("ai_event", new LinkedList<>(ids));
            return billTypeGroup;
        }

        //事件类型编码及其模型版本
        DynamicObjectCollection events = QueryServiceHelper.query("ai_event", "id, eventclass.number eventclassnum, eventclass.appversion appversion", new QFilter[]{new QFilter("id", "in", ids)});
        // IDs that match no event row are left out of the result.
        for(DynamicObject event: events){
            long id = event.getLong("id");
            String appVersion = event.getString("appversion");
            String billType = DataModelDaoImpl.getTableName(event.getString("eventclassnum"));

            // Example: class number "x" on the new version maps to "fah_e_x", while any other
            // version string falls back to "ai_event".
            if (!String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(appVersion)) {
                billType = "ai_event";
            }

            billTypeGroup.computeIfAbsent(billType, k -> new LinkedList<>()).add(id);
        }
        return billTypeGroup;
    }


    private static boolean checkMetaUpdated() {
        if (null == metaUpdated) {
            MainEntityType aiEventclassType = MetadataServiceHelper.getDataEntityType("ai_eventclass");
            // 新增字段排查
            DynamicProperty property = aiEventclassType.getProperty("appversion");

            metaUpdated = null != property;
        }

        return metaUpdated;
    }
}
