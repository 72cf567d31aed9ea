/*
 * Reads AR or AP plan-split schemes and picks the one that applies to a financial bill. A scheme's
 * "d_entry" rows hold its grouping dimensions as detail field keys ("detailkey"), optionally
 * paired with plan field keys ("plankey"), and its "c_entry" rows hold the conditions a bill must
 * meet. The getMatchSchemes overloads load the enabled schemes for the bill's side in createtime
 * order, and matchSingleScheme walks them and returns the first one whose every condition holds.
 * Every method is static, and the logger is the only shared state.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanSplitSchemeServiceHelper {
    private static final Log logger = LogFactory.getLog(PlanSplitSchemeServiceHelper.class);

    /**
     * Loads the scheme by id through the cache with only "detailkey" selected, taking the entity
     * name from the given type. Keys are returned in entry order, and duplicates are kept.
     */
    public static List<String> getDimensionsBySchemeId(long schemeId, DynamicObjectType type) {
        List<String> dimensionKeys = new ArrayList<>(8);
        String entityName = type.getName();
        DynamicObject splitScheme = BusinessDataServiceHelper.loadSingleFromCache(entityName, "detailkey", new QFilter[] { new QFilter("id", "=", schemeId)});
        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry: dimensionEntries) {
            dimensionKeys.add(dimensionEntry.getString("detailkey"));
        }
        return dimensionKeys;
    }

    /**
     * Does the same lookup but also selects "plankey", and maps each detail key to its plan key;
     * when two entries share a detail key the later one wins, and entry order is lost.
     */
    public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType type) {
        Map<String, String> result = new HashMap<>();
        String entityName = type.getName();
        DynamicObject splitScheme = BusinessDataServiceHelper.loadSingleFromCache(entityName, "detailkey,plankey", new QFilter[] { new QFilter("id", "=", schemeId)});
        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            result.put(dimensionEntry.getString("detailkey"), dimensionEntry.getString("plankey"));
        }
        return result;
    }

    /**
     * Does no query, so the given object must already carry "d_entry" with both "detailkey" and
     * "plankey".
     */
    public static Map<String, String> getDimensionMapByScheme(DynamicObject splitScheme){
        Map<String, String> result = new HashMap<>();
        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            result.put(dimensionEntry.getString("detailkey"), dimensionEntry.getString("plankey"));
        }
        return result;
    }

    /**
     * Uses the scheme object as given, and returns a new mutable list; PlanSplitService keeps this
     * list and appends to it.
     */
    public static List<String> getDimensionsByScheme(DynamicObject splitScheme){
        List<String> dimensionKeys = new ArrayList<>(8);
        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry: dimensionEntries) {
            dimensionKeys.add(dimensionEntry.getString("detailkey"));
        }
        return dimensionKeys;
    }

    /**
     * Takes every scheme on the side, enabled or not, with no ordering and at most 10000 ids, then
     * loads the full objects.
     */
    public static DynamicObject[] getAllSchemes(boolean isAr) {
        String entityName = isAr ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, null, "", 10000);
        return BusinessDataServiceHelper.load(ids.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * Only an "ar_finarbill" bill selects AR schemes, and any other entity name selects AP. Only
     * enabled schemes are kept, ordered by createtime and capped at 10000, and that order decides
     * which scheme matchSingleScheme tries first.
     */
    public static DynamicObject[] getMatchSchemes(DynamicObject finBill) {
        String finName = finBill.getDynamicObjectType().getName();
        String schemeName = "ar_finarbill".equals(finName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName, new QFilter[] { new QFilter("enable", "=", "1")}, "createtime", 10000);
        return BusinessDataServiceHelper.load(schemeIds.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType(schemeName));
    }

    public static DynamicObject[] getMatchSchemes(String finBillName, long orgId) {
        String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName, new QFilter[] { new QFilter("enable", "=", "1")}, "createtime",  10000);
        return BusinessDataServiceHelper.load(schemeIds.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType(schemeName));
    }

    public static DynamicObject[] getMatchSchemes(String finBillName) {
        String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName, new QFilter[] { new QFilter("enable", "=", "1")}, "createtime", 10000);
        return BusinessDataServiceHelper.load(schemeIds.toArray(), (DynamicObjectType) EntityMetadataCache.getDataEntityType(schemeName));
    }


    /**
     * A scheme matches when each of its condition entries holds for the bill, so a scheme with no
     * conditions matches any bill. The first match in array order wins, and null is returned when
     * none match or the array is empty.
     */
    public static DynamicObject matchSingleScheme(DynamicObject finBill, DynamicObject[] schemes){
        DynamicObject result = null;
        for (DynamicObject scheme : schemes) {
            boolean match = true;
            DynamicObjectCollection conditionEntries = scheme.getDynamicObjectCollection("c_entry");
            for (DynamicObject conditionEntry : conditionEntries) {
                String field = conditionEntry.getString("field");
                String condition = conditionEntry.getString("condition");
                String conditionValue = conditionEntry.getString("clargevalue_tag");
                Object finBillValue = finBill.get(field);
                // A bill with no value in the condition field fails the scheme at once.
                if (finBillValue == null) {
                    match = false;
                    break;
                }
                String fieldValueId;
                // Reference fields are compared by their id as text; for example, a customer
                // object with id 123 yields "123".
                if (finBillValue instanceof DynamicObject)
                    fieldValueId = String.valueOf(((DynamicObject) finBillValue).getLong("id"));
                else
                    fieldValueId = finBillValue.toString();
                // For "in", the stored value is a list searched by containsValue; any other
                // condition is treated as exact string equality.
                if ("in".equals(condition)) {
                    if (!containsValue(conditionValue, fieldValueId)) {
                        match = false;
                        break;
                    }
                    continue;
                }
                if (!fieldValueId.equals(conditionValue)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                logger.info("match a splitscheme:" + scheme.getString("name"));
                result = scheme;
                break;
            }
        }
        return result;
    }

    /**
     * Reports whether value appears in values as a whole token, meaning neither neighbour of the
     * occurrence is a letter or digit. Each occurrence is checked in turn, searching again from
     * one past its start. Example: in "12,123", value "23" only hits at index 4, which is preceded
     * by '1', so the result is false; value "12" hits at 0 followed by ',', so the result is true.
     */
    private static boolean containsValue(String values, String value) {
        int from = values.indexOf(value);
        while (from >= 0) {
            int end = from + value.length();
            boolean startOk = from == 0 || !Character.isLetterOrDigit(values.charAt(from - 1));
            boolean endOk = end == values.length() || !Character.isLetterOrDigit(values.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            from = values.indexOf(value, from + 1);
        }
        return false;
    }

    /**
     * Loads the enabled schemes for the bill's side and returns the first that matches, or null.
     */
    public static DynamicObject matchSingleScheme(DynamicObject finBill) {
        DynamicObject[] schemes = getMatchSchemes(finBill);
        return matchSingleScheme(finBill, schemes);
    }

}
