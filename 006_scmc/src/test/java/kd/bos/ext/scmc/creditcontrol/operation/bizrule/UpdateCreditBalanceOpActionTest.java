/*
 * Checks UpdateCreditBalanceOpAction against the in-memory credit service. At the end of the
 * transaction it sends the bills to updateAndReturnLock and throws "billno:message" for a failed
 * result. On rollback it sends the bill ids and the operate key to rollbackCreditJournal.
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.creditcontrol.CreditServiceHost;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper.ServiceCall;

class UpdateCreditBalanceOpActionTest {

    private static UpdateCreditBalanceOpAction action() {
        UpdateCreditBalanceOpAction action = new UpdateCreditBalanceOpAction();
        action.setBillEntityType(EntityMetadataCache.getDataEntityType("sm_salorder"));
        // The operate key "audit" is set here and also passed in the event args, and "audit" is
        // what rollbackCreditJournal receives.
        action.setOperateMeta(Collections.singletonMap("key", "audit"));
        return action;
    }

    @Test
    void theBillsWithinTheLimitAddToTheBalance() {
        CreditServiceHost host = CreditServiceHost.register();
        host.limits.put(7L, new BigDecimal("1000"));
        // Each bill is checked against the stored balance of 0: 300 ≤ 1000 and 500 ≤ 1000 both
        // pass, so the balance becomes 0 + 300 + 500 = 800.
        DynamicObject[] bills = {CreditServiceHost.bill("SO-1", 7, "300"), CreditServiceHost.bill("SO-2", 7, "500")};

        action().endOperationTransaction(new EndOperationTransactionArgs("audit", bills));

        assertEquals(new BigDecimal("800"), host.balances.get(7L));
    }

    @Test
    void aBillOverTheLimitStopsTheOperationWithItsNumber() {
        CreditServiceHost host = CreditServiceHost.register();
        host.limits.put(7L, new BigDecimal("100"));
        // 0 + 300 exceeds the limit of 100, so the exception message is the billno, a colon and
        // the host's message.
        DynamicObject[] bills = {CreditServiceHost.bill("SO-3", 7, "300")};

        KDBizException e = assertThrows(KDBizException.class,
                () -> action().endOperationTransaction(new EndOperationTransactionArgs("audit", bills)));

        assertEquals("SO-3:客户7超出信用额度", e.getMessage());
    }

    @Test
    void aRollbackHandsTheBillIdsBack() {
        CreditServiceHost.register();
        // No limits are needed because rollback sends only ids. The recorded params are the ids in
        // bill order and the operate key.
        DynamicObject[] bills = {CreditServiceHost.bill("SO-1", 7, "300"), CreditServiceHost.bill("SO-2", 8, "1")};

        action().rollbackOperation(new RollbackOperationArgs("audit", bills));

        ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals("rollbackCreditJournal", call.methodName);
        assertArrayEquals(new Object[]{Arrays.asList((long) "SO-1".hashCode(), (long) "SO-2".hashCode()), "audit"},
                call.params);
    }
}
