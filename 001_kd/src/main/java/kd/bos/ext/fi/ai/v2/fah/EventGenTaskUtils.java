/*
 * Reads bill registration and organisation data through QueryServiceHelper. One method maps each
 * registered bill type to its date and org field names. The other collects the distinct values of
 * a given field over the selected bill ids.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EventGenTaskUtils {
    /**
     * key为单据类型，值中第一个元素为单据日期字段，第二个为单据组织字段
     */
    public static Map<String, Tuple<String, String>> getDateOrgFiledByBillTypes(Collection<String> billTypes) {
        DynamicObjectCollection result = QueryServiceHelper.query("fah_regbill", "srcbilltype,srcbilldatefield,srcbillorgfield",
                new QFilter[]{new QFilter("srcbilltype", "in", billTypes)});
        // If several registration rows share a bill type, the last one read wins; requested types
        // with no registration are absent from the map.
        Map<String, Tuple<String, String>> map = new HashMap(result.size());
        for (DynamicObject obj : result) {
            map.put(obj.getString("srcbilltype"), Tuple.create(obj.getString("srcbilldatefield"), obj.getString("srcbillorgfield")));
        }
        return map;
    }

    public static Set<Long> getSelectedBillOrgPkSet(String entityNumber, String field, Collection<Long> selectedIds){
        DynamicObjectCollection orgs = QueryServiceHelper.query(entityNumber, field,
                new QFilter[]{new QFilter("id", "in", selectedIds)});
        // The set drops duplicates, so ten bills of one org give a single id.
        return orgs.stream().map(o->o.getLong(field)).collect(Collectors.toSet());
    }
}
