/*
 * Checks which stored entity-map settings the push action applies to each cas_recbill bill.
 * mapSetting stores an enabled, cyclic setting that checks save and audit, optionally with a
 * target-field row and a billstatus filter. The action, run through BizRuleHost, should make one
 * dispatch call for each bill that matches some setting, passing the bill and a map from biz type
 * to setting id. The tests cover the data filter, a nonebotp setting without target fields, a
 * stored bill on save, and a setting whose checkop lacks the operation.
 */
package kd.bos.ext.tmc.bizrule.fbd.entitymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class EntityMapNoneBotpPushActionTest {

    private BillEntityType type;

    @BeforeEach
    void setUp() {
        BizRuleHost.reset();
        type = BizRuleHost.billType("cas_recbill");
    }

    /** An enabled entity-map setting of the bill for audit, with its data filter (none when null). */
    private long mapSetting(String bizType, String targetField, String auditedStatus) {
        DynamicObject tagEntity = BizRuleHost.stored("bos_entityobject", "id", "cas_recbill", "number", "cas_recbill");
        String filter = "";
        // With no status, the setting keeps no filter condition; with a status, the condition
        // holds the single row billstatus = status, serialized to JSON.
        if (auditedStatus != null) {
            CRCondition condition = new CRCondition();
            condition.getFilterCondition().getFilterRow().add(new SimpleFilterRow("billstatus", "=", auditedStatus));
            filter = SerializationUtils.toJsonString(condition);
        }
        // checkop names save and audit between commas; the third test replaces it with unaudit
        // alone, and the audit run then finds nothing.
        DynamicObject setting = BizRuleHost.stored("fbd_entitymapmodel", "tagentity", tagEntity, "biztype", bizType,
                "checkop", ",save,audit,", "enable", true, "iscycexe", true, "datafilter_tag", filter);
        if (targetField != null) {
            DynamicObject row = new DynamicObject(setting.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            row.set("targetfield", targetField);
            setting.getDynamicObjectCollection("entryentity").add(row);
            // The setting was stored before the row was added, so it is saved again to keep the
            // entry row.
            kd.bos.orm.DataStore.save(new DynamicObject[]{setting});
        }
        return setting.getLong("id");
    }

    @Test
    void eachBillIsPushedByTheSettingsItsDataMatches() {
        long nonebotp = mapSetting("nonebotp", "amount", "C");
        long attachment = mapSetting("attachment", null, null);
        DynamicObject audited = BizRuleHost.bill(type, 21L, "SK-1");
        audited.set("billstatus", "C");
        DynamicObject saved = BizRuleHost.bill(type, 22L, "SK-2");
        saved.set("billstatus", "A");

        BizRuleHost.Run run = BizRuleHost.run(new EntityMapNoneBotpPushAction(), type, "audit", OperateOption.create(), audited, saved);

        // The action must ask for billstatus, billno and id to be loaded, the filter's field among
        // them.
        assertTrue(run.fieldKeys.containsAll(java.util.Arrays.asList("billstatus", "billno", "id")));
        List<DispatchServiceHelper.ServiceCall> calls = DispatchServiceHelper.getCalls();
        // SK-1 has status C and matches both settings, while SK-2 has status A, fails the nonebotp
        // filter and gets only the unfiltered attachment setting. Each bill still gets exactly one
        // call.
        assertEquals(2, calls.size());
        Map<String, Long> first = new HashMap<>();
        first.put("nonebotp", nonebotp);
        first.put("attachment", attachment);
        assertEquals(audited, calls.get(0).params[0]);
        assertEquals(first, calls.get(0).params[1]);
        assertEquals(saved, calls.get(1).params[0]);
        assertEquals(java.util.Collections.singletonMap("attachment", attachment), calls.get(1).params[1]);
    }

    @Test
    void aNoneBotpSettingWithoutTargetFieldsIsSkippedAndACyclicOneRepushesAStoredBill() {
        mapSetting("nonebotp", null, null);
        mapSetting("change", "amount", null);
        DynamicObject stored = BizRuleHost.bill(type, 23L, "SK-3");
        // Marked as loaded from the database, which makes it a stored bill for the cyclic change
        // setting.
        stored.getDataEntityState().setFromDatabase(true);
        // the change setting is cyclic: a stored bill's save is pushed again
        BizRuleHost.run(new EntityMapNoneBotpPushAction(), type, "save", OperateOption.create(), stored);

        // The nonebotp setting has no target field and is skipped, so only the change setting
        // appears in the single call.
        assertEquals(1, DispatchServiceHelper.getCalls().size());
        assertEquals(java.util.Collections.singleton("change"), ((Map<?, ?>) DispatchServiceHelper.getCalls().get(0).params[1]).keySet());
    }

    @Test
    void aSettingForUnauditIsNotPushedOnAudit() {
        DynamicObject setting = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(
                mapSetting("attachment", null, null), "fbd_entitymapmodel");
        // Only unaudit is listed, so an audit finds no setting and makes no call.
        setting.set("checkop", ",unaudit,");
        kd.bos.orm.DataStore.save(new DynamicObject[]{setting});

        BizRuleHost.run(new EntityMapNoneBotpPushAction(), type, "audit", OperateOption.create(), BizRuleHost.bill(type, 24L, "SK-4"));

        assertEquals(0, DispatchServiceHelper.getCalls().size());
    }
}
