/*
 * Checks the fpm budget-control actions against the nested service registered as
 * tmc/fpm/FpmControlRPCService. The service passes each bill whose amount is within the budget of
 * 1000, adding ten times its id to the success list, and puts an over-budget bill's message in the
 * error map. It can also flag the whole result with a preset error, and it returns the result as
 * JSON. Control records are expected in the tmc table t_fpm_ctr_record_tmc, with a submit
 * registered in an fpm_control global session. A refusal rolls back with no record and no session;
 * a later rollback of the enclosing transaction empties the table and registers a discard.
 */
package kd.bos.ext.tmc.bizrule.fpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.ext.tmc.model.ControlResult;
import kd.bos.ext.tmc.model.ResultCode;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.servicehelper.DispatchServiceHelper;

class AbstractControlActionTest {

    /** The fpm budget control: a bill within the budget gets a control record (id 10 times its own), one over it an error. */
    public static class FpmControlService {
        /**
         * Amounts are compared with compareTo, so 1000 itself is within the budget and 1500 is
         * over it.
         */
        BigDecimal budget = new BigDecimal("1000");
        /**
         * When set, the result code is ERROR with this message, though the bills are still sorted
         * into the two lists.
         */
        String error;

        public String dispatch(DynamicObject[] bills, String routeKey, String opName, String controlType, String mode) {
            ControlResult result = new ControlResult();
            result.setCode(error == null ? ResultCode.SUCCESS : ResultCode.ERROR);
            result.setErrMsg(error);
            result.setSuccessIdList(new ArrayList<>());
            result.setErrIdMsgInfo(new HashMap<>());
            for (DynamicObject bill : bills) {
                if (bill.getBigDecimal("amount").compareTo(budget) > 0) {
                    result.getErrIdMsgInfo().put(bill.getLong("id"), bill.getString("billno") + "超出预算");
                } else {
                    // The record id is ten times the bill id, so bills 1 and 2 give records 10 and
                    // 20 in localRecords.
                    result.getSuccessIdList().add(bill.getLong("id") * 10);
                }
            }
            return SerializationUtils.toJsonString(result);
        }
    }

    /**
     * Static and shared by every test, which is why reset clears its error each time.
     */
    static final FpmControlService SERVICE = new FpmControlService();

    static BillEntityType type;

    @BeforeEach
    void setUp() {
        reset();
    }

    static void reset() {
        BizRuleHost.reset();
        SERVICE.error = null;
        DispatchServiceHelper.registerService("tmc", "fpm", "FpmControlRPCService", SERVICE);
        // the local message table of the tmc route is the code's own: emptied once its first run has made it
        if (DB.exitsTable(DBRoute.of("tmc"), "t_fpm_ctr_record_tmc")) {
            DB.execute(DBRoute.of("tmc"), "DELETE FROM t_fpm_ctr_record_tmc");
        }
        type = BizRuleHost.billType("fpm_executeplan");
    }

    static DynamicObject bill(long id, String amount) {
        DynamicObject bill = BizRuleHost.bill(type, id, "EP-" + id);
        bill.set("amount", new BigDecimal(amount));
        return bill;
    }

    static List<Long> localRecords() {
        // Reads the ids in ascending order, so the expected lists are in id order, not bill order.
        return DB.query(DBRoute.of("tmc"), "select FID from t_fpm_ctr_record_tmc order by FID", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /** Runs the action on two bills within the budget: the control type it sent, after checking the records. */
    static String controlTypeSent(AbstractControlAction action) {
        reset();
        BizRuleHost.Run run = BizRuleHost.run(action, type, "audit", OperateOption.create(), bill(1L, "300"), bill(2L, "700"));
        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        // The parameters hold the bills, the route tmc, the operation string audit-audit, the
        // control type, and the mode tryControl.
        assertEquals(Arrays.asList("tmc", "audit-audit", "tryControl"), Arrays.asList(call.params[1], call.params[2], call.params[4]));
        assertEquals(2, ((DynamicObject[]) call.params[0]).length);
        assertEquals(Arrays.asList(10L, 20L), localRecords());
        assertTrue(run.failure == null && run.fieldKeys.containsAll(Arrays.asList("id", "billno", "amount")));
        // The session named fpm_control holds the submit service, as tmc, fpm and
        // FpmControlSubmitService, in its first entry.
        ECGlobalSession session = ECGlobalSession.getSessions().get(0);
        assertEquals("fpm_control", session.name);
        assertEquals(Arrays.asList("tmc", "fpm", "FpmControlSubmitService"), Arrays.asList(session.services.get(0)).subList(0, 3));
        // Returned so that the caller can compare it with the control type expected of its action.
        return (String) call.params[3];
    }

    @Test
    void theBudgetRefusesABillOverItAndTheOperationRollsBack() {
        BizRuleHost.Run run = BizRuleHost.run(new PreOccupyNumberWriteAction(), type, "submit", OperateOption.create(),
                bill(1L, "300"), bill(2L, "1500"));

        // Bill 2's amount of 1500 exceeds 1000, so its message becomes the failure, and bill 1's
        // record is not kept either.
        assertEquals("EP-2超出预算", run.failure.getMessage());
        assertTrue(run.rolledBack && localRecords().isEmpty() && ECGlobalSession.getSessions().isEmpty());
    }

    @Test
    void aControlThatFailsWholeGivesItsMessage() {
        SERVICE.error = "预算期间未启用";

        BizRuleHost.Run run = BizRuleHost.run(new ControlNumberOfWriteAction(), type, "audit", OperateOption.create(), bill(1L, "1"));

        // A whole-result error surfaces its errMsg as the failure, even though the bill is within
        // the budget.
        assertEquals("预算期间未启用", run.failure.getMessage());
    }

    @Test
    void recordsControlledInATransactionRolledBackLaterAreDiscarded() {
        AbstractControlAction action = new ControlNumberOfWriteAction();
        // The action is driven directly here, not through BizRuleHost, so its type and operation
        // meta are set by hand; meta gives the key and a localized name.
        action.setBillEntityType(type);
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", "audit");
        meta.put("name", java.util.Collections.singletonMap("zh_CN", "审核"));
        action.setOperateMeta(meta);

        // The control record is visible inside this transaction, and it is gone once the
        // transaction is marked for rollback and closed.
        try (TXHandle tx = TX.required()) {
            action.endOperationTransaction(new EndOperationTransactionArgs("audit", new DynamicObject[]{bill(3L, "10")}));
            // the control record is kept in the transaction's local message table, its submit registered
            assertEquals(Arrays.asList(30L), localRecords());
            assertEquals("FpmControlSubmitService", ECGlobalSession.getSessions().get(0).services.get(0)[2]);
            // the bill's save fails after the action
            tx.markRollback();
        }
        // Empty after the rollback: record 30 went with the transaction.
        assertEquals(Arrays.asList(), localRecords());

        ECSession.Registration discard = ECSession.getRegistrations().get(0);
        assertEquals("fpm_control_discard/tmc/FpmControlRollBackService", discard.bizKey + "/" + discard.routeKey + "/" + discard.serviceName);
        // The discard carries record 30, bill 3's record, under ctrRecordList.
        assertEquals(Arrays.asList(30L), discard.param.get("ctrRecordList"));
        // the next operation's submit is registered in a session of its own
        BizRuleHost.run(action, type, "audit", OperateOption.create(), bill(4L, "10"));
        // The count is two because bill 4's run opens a new session instead of adding to the
        // first.
        assertEquals(2, ECGlobalSession.getSessions().size());
    }
}
