/*
 * Tests that RuleUtil rewrites rule JSON so its display values show the current names of
 * referenced records. Before each test, the setup stores two bd_dept records, a brm_target and a
 * brm_special_list, and gives hrpi_person a dept base-data property. The tests pass condition,
 * result and roster JSON through RuleUtil and read back displayValue, value and objectId from the
 * first items of the named lists.
 */
package kd.bos.ext.hr.ruleengine.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RuleUtilTest {

    @BeforeEach
    void storeTheBaseData() {
        DataStore.clear();
        EntityMetadataCache.registerDataEntityType(new BasedataEntityType("bd_dept"));
        // The condition's param x.hrpi_person.dept.id is resolved through this property to
        // bd_dept.
        EntityMetadataCache.getDataEntityType("hrpi_person").addProperty(new BasedataProp("dept", "bd_dept"));
        save("bd_dept", 1L, "研发部");
        save("bd_dept", 2L, "市场部");
        save("brm_target", 5L, "绩效目标");
        save("brm_special_list", 8L, "黑名单");
    }

    private static void save(String entity, long id, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Returns the first object of the named array in the JSON text.
     */
    private static JSONObject first(String json, String list) {
        return JSON.parseObject(json).getJSONArray(list).getJSONObject(0);
    }

    @Test
    void conditionsShowTheCurrentNamesOfTheirBaseDataAndTargets() {
        // The first item's value "2,1" should give the two department names in value order,
        // replacing "old". The second item's "brm_target_5" should give the name of target 5. The
        // third item points to object 9, which is not stored, so its value and objectId are
        // expected to be cleared.
        String condition = "{'conditionList':[{'param':'x.hrpi_person.dept.id','paramType':'basedata','valueType':'2',"
                + "'value':'2,1','displayValue':'old'},{'param':'t','valueType':'3','value':'brm_target_5'},"
                + "{'param':'p.bd_dept.id','paramType':'dynamicobject','valueType':'2','objectId':'9','value':'9'}]}";
        String refreshed = RuleUtil.getNewestConditionValue(condition);
        JSONObject dept = first(refreshed, "conditionList");
        assertEquals("市场部,研发部", dept.getString("displayValue"));
        assertEquals("绩效目标", JSON.parseObject(refreshed).getJSONArray("conditionList").getJSONObject(1)
                .getString("displayValue"));
        JSONObject gone = JSON.parseObject(refreshed).getJSONArray("conditionList").getJSONObject(2);
        assertEquals("", gone.getString("value"));
        assertEquals("", gone.getString("objectId"));
        // Empty text comes back empty, and text that is not JSON comes back unchanged.
        assertEquals("", RuleUtil.getNewestConditionValue(""));
        assertEquals("not json", RuleUtil.getNewestConditionValue("not json"));
    }

    @Test
    void resultsAndRostersShowTheCurrentNames() {
        // A result item with value 1 should show the name of department 1, and a roster item
        // "brm_special_list_8" the name of list 8.
        String result = "{'resultList':[{'param':'p.bd_dept.id','paramType':'basedata','valueType':'2','value':'1'}]}";
        assertEquals("研发部", first(RuleUtil.getNewestResultValue(result), "resultList").getString("displayValue"));
        String roster = "{'rosterList':[{'index':0,'param':'r','value':'brm_special_list_8'}]}";
        assertEquals("黑名单", first(RuleUtil.getNewestRosterConditionValue(roster), "rosterList")
                .getString("displayValue"));
    }
}
