/*
 * Tests how SyncStatusManageAction keeps each pay bill's ETL sync record in a per-type `_fpmsync`
 * table, where each row holds the bill id, a status and a version. setUp registers the pay bill
 * type under a fresh alias and stores an enabled plan. In that plan, save and audit update the
 * amount at once, and delete discards it later. Each test runs the action through BizRuleHost for
 * one operation key, then reads the table with syncRows and the EC sessions the run opened. Bills
 * are first run as new (payBill with two arguments), then saved to DataStore as stored bills so
 * that later runs can compare against them.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.DataStore;

class SyncStatusManageActionTest {

    /**
     * Rebuilt by setUp for each test, so alias and properties never carry over between tests.
     */
    private BillEntityType type;

    @BeforeEach
    void setUp() {
        BizRuleHost.reset();
        type = BizRuleHost.billType("cas_paybill");
        // The sync table is named after the alias, so the nanoTime suffix gives each test its own
        // empty `_fpmsync` table.
        type.setAlias("t_cas_paybill_" + System.nanoTime());
        type.addProperty(new AmountProp("amount"));
        // the ETL plan of the pay bill: save and audit update its amount at once, delete discards it later
        DynamicObject plan = BizRuleHost.stored(SyncProp.ENTITY_NAME, "enable", true, "linkentity", "cas_paybill",
                "sourcebill", BizRuleHost.stored("bos_entityobject", "id", "cas_paybill", "number", "cas_paybill"));
        // Update on save or audit is marked immediate, which is why a changed amount on audit
        // starts a sync service call in the same run.
        strategy(plan, SyncProp.STRATEGY_UPDATE, "save,audit", true);
        // Discard on delete is not immediate: the record's status changes but no service call is
        // made.
        strategy(plan, SyncProp.STRATEGY_DISCARD, "delete", false);
        // The single field-mapping row says that the bill's own "amount" field is synced; it is
        // the field the audit test expects the action to load.
        DynamicObject mapping = new DynamicObject(plan.getDynamicObjectCollection(SyncProp.ENTRY_FIELDMAPPING).getDynamicObjectType());
        mapping.set(SyncProp.SYNC, true);
        mapping.set(SyncProp.VALTYPE, SyncProp.VALTYPE_SOURCE_FIELD);
        mapping.set(SyncProp.SOURCEFIELDSAVE, "amount");
        plan.getDynamicObjectCollection(SyncProp.ENTRY_FIELDMAPPING).add(mapping);
        DataStore.save(new DynamicObject[]{plan});
    }

    /**
     * Adds one row to the plan's strategy entry; opKeys is a comma-separated list of operation
     * keys, as in "save,audit".
     */
    private static void strategy(DynamicObject plan, String strategy, String opKeys, boolean immediately) {
        DynamicObject row = new DynamicObject(plan.getDynamicObjectCollection(SyncProp.ENTRY_SYNCSTRATEGY).getDynamicObjectType());
        row.set(SyncProp.ENTRY_STRATEGY, strategy);
        row.set(SyncProp.ENTRY_SYNCOPKEY, opKeys);
        row.set(SyncProp.ENTRY_SYNCIMM, immediately);
        plan.getDynamicObjectCollection(SyncProp.ENTRY_SYNCSTRATEGY).add(row);
    }

    /**
     * stored sets the data entity state's from-database flag, so stored=false makes the bill look
     * new to the action.
     */
    private DynamicObject payBill(long id, String amount, boolean stored) {
        DynamicObject bill = BizRuleHost.bill(type, id, "FK-" + id);
        bill.set("amount", new BigDecimal(amount));
        bill.getDataEntityState().setFromDatabase(stored);
        return bill;
    }

    /**
     * Each row reads "id:status:version", ordered by FID; for example "2:2:2" is bill 2 with
     * status 2 at version 2.
     */
    private List<String> syncRows() {
        return DB.query(DBRoute.of("tmc"), "select FID, FSTATUS, FVERSION from " + type.getAlias() + "_fpmsync order by FID", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + ":" + rs.getInt(2) + ":" + rs.getLong(3));
            }
            return rows;
        });
    }

    @Test
    void newBillsWaitForSyncAChangedAmountIsSyncedAtOnceAndADeleteWaitsForDiscard() {
        // Two new bills on save get a record each with status 0 and version 1.
        BizRuleHost.run(new SyncStatusManageAction(), type, "save", OperateOption.create(), payBill(1L, "100"), payBill(2L, "200"));
        assertEquals(Arrays.asList("1:0:1", "2:0:1"), syncRows());
        // Stores the bills so the audit run has database copies to compare amounts against.
        DataStore.save(new DynamicObject[]{payBill(1L, "100", true), payBill(2L, "200", true)});

        // Bill 1's amount goes from 100 to 150 while bill 2 is unchanged.
        BizRuleHost.Run audit = BizRuleHost.run(new SyncStatusManageAction(), type, "audit", OperateOption.create(),
                payBill(1L, "150", true), payBill(2L, "200", true));

        // Only the mapped field is asked to be loaded for the operation.
        assertEquals(Arrays.asList("amount"), audit.fieldKeys);
        // Only the changed bill's version rises, from 1 to 2.
        assertEquals(Arrays.asList("1:0:2", "2:0:1"), syncRows());
        // The immediate update is sent as the first service of the first EC global session.
        Object[] service = ECGlobalSession.getSessions().get(0).services.get(0);
        assertEquals("FpmETLSyncDataService", service[2]);
        CommonParam param = (CommonParam) service[3];
        assertEquals("UPDATE", param.get("__OPERATE_TYPE"));
        // The data sent carries the record's new version, 2.
        assertEquals(2L, ((List<Map<String, Object>>) param.get("__DATA")).get(0).get("__KEY_VERSION"));

        // Deleting bill 2 sets its status to 2 and raises its version from 1 to 2.
        BizRuleHost.run(new SyncStatusManageAction(), type, "delete", OperateOption.create(), payBill(2L, "200", true));
        assertEquals(Arrays.asList("1:0:2", "2:2:2"), syncRows());
        // Still one service: the delayed discard adds no call.
        assertEquals(1, ECGlobalSession.getSessions().get(0).services.size());
    }

    @Test
    void aStoredBillWithoutSyncRecordIsAddedAndNotTakenAsChanged() {
        BizRuleHost.run(new SyncStatusManageAction(), type, "save", OperateOption.create(), payBill(1L, "100"));
        DataStore.save(new DynamicObject[]{payBill(1L, "100", true), payBill(3L, "300", true)});

        BizRuleHost.run(new SyncStatusManageAction(), type, "audit", OperateOption.create(),
                payBill(1L, "100", true), payBill(3L, "300", true));

        // Bill 3 was stored but had no record, so it is added at version 1 rather than counted as
        // a changed bill.
        assertEquals(Arrays.asList("1:0:1", "3:0:1"), syncRows());
        // No EC session is opened, because no bill counts as changed.
        assertEquals(0, ECGlobalSession.getSessions().size());
    }

    @Test
    void anOperationOutsideThePlanLeavesNoRecord() {
        BizRuleHost.run(new SyncStatusManageAction(), type, "submit", OperateOption.create(), payBill(1L, "100"));

        // submit is not in the plan, so the action never creates the sync table at all.
        assertEquals(false, DB.exitsTable(DBRoute.of("tmc"), type.getAlias() + "_fpmsync"));
    }

    /**
     * A new, not yet stored pay bill.
     */
    private DynamicObject payBill(long id, String amount) {
        return payBill(id, amount, false);
    }
}
