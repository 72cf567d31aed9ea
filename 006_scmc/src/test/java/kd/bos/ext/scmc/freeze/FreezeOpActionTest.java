/*
 * Checks FreezeOpAction at the end of an operation transaction. Outside a distributed transaction,
 * it opens a new synchronous session named msmod_freeze_mservice and registers FreezeECService
 * with the entity number, the bill ids and the request's trace id. Inside a running transaction,
 * it adds the service to the session that is already open. UnFreezeOpActionTest reuses TYPE and
 * bills.
 */
package kd.bos.ext.scmc.freeze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

class FreezeOpActionTest {

    /**
     * This bill type is shared and static, so the route key set in one test stays on it for every
     * later test and for UnFreezeOpActionTest.
     */
    static final BillEntityType TYPE = new BillEntityType("im_saloutbill");

    static DynamicObject[] bills(long... ids) {
        DynamicObject[] bills = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            bills[i] = new DynamicObject(TYPE);
            bills[i].set("id", ids[i]);
        }
        return bills;
    }

    /**
     * Clears the transaction session and xid after each test, so a test that expects to run
     * outside a transaction does not inherit them.
     */
    @AfterEach
    void leaveTheTransaction() {
        DtxContext.setDtxSession(null);
        KdtxRequestContext.get().setXid(null);
    }

    @Test
    void outsideATransactionTheBillsGoToTheFreezeServiceInANewSession() {
        ECGlobalSession.reset();
        TYPE.setDBRouteKey("scm");
        FreezeOpAction action = new FreezeOpAction();
        action.setBillEntityType(TYPE);

        action.endOperationTransaction(new EndOperationTransactionArgs("audit", bills(21L, 22L)));

        ECGlobalSession session = ECGlobalSession.getSessions().get(0);
        assertEquals("msmod_freeze_mservice", session.name);
        // The business type is checked as the action's simple class name.
        assertEquals("FreezeOpAction", session.businessType);
        assertEquals("[im_saloutbill#21, im_saloutbill#22]", session.businessInfo.toString());
        // Unlike the fee share action, the freeze session is not asynchronous.
        assertFalse(session.async);
        Object[] service = session.services.get(0);
        assertEquals("FreezeECService", service[2]);
        CommonParam param = (CommonParam) service[3];
        assertEquals("im_saloutbill", param.get("entityNumber"));
        assertEquals("[21,22]", param.get("ids"));
        // The trace id must be the one of the current request context.
        assertEquals(RequestContext.get().getTraceId(), param.get("traceId"));
    }

    @Test
    void insideATransactionTheServiceJoinsTheRunningSession() {
        ECGlobalSession.reset();
        // Opens a host session first, then sets both the DTX session and an xid, so the action
        // finds a transaction already running.
        ECGlobalSession.begin("host_session", DBRoute.of("scm"));
        DtxContext.setDtxSession(new ECSession("host_session"));
        KdtxRequestContext.get().setXid("xid-1");
        FreezeOpAction action = new FreezeOpAction();
        action.setBillEntityType(TYPE);

        action.endOperationTransaction(new EndOperationTransactionArgs("audit", bills(21L)));

        // A count of one proves that no second session was opened and that the service joined the
        // host session.
        assertEquals(1, ECGlobalSession.getSessions().size());
        assertEquals("FreezeECService", ECGlobalSession.getSessions().get(0).services.get(0)[2]);
    }
}
