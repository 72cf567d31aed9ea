/*
 * Checks that UnFreezeOpAction registers UnFreezeECService in a session named
 * msmod_unfreeze_mservice, passing the operation key, the bill ids and the trace id.
 */
package kd.bos.ext.scmc.freeze;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

class UnFreezeOpActionTest {

    @Test
    void theBillsGoToTheUnfreezeService() {
        ECGlobalSession.reset();
        UnFreezeOpAction action = new UnFreezeOpAction();
        action.setBillEntityType(FreezeOpActionTest.TYPE);

        action.endOperationTransaction(new EndOperationTransactionArgs("unaudit", FreezeOpActionTest.bills(31L)));
        // An empty bill array must open no session, so exactly one session exists afterwards.
        action.endOperationTransaction(new EndOperationTransactionArgs("unaudit", FreezeOpActionTest.bills()));

        assertEquals(1, ECGlobalSession.getSessions().size());
        ECGlobalSession session = ECGlobalSession.getSessions().get(0);
        assertEquals("msmod_unfreeze_mservice", session.name);
        assertEquals("UnFreezeOpAction", session.businessType);
        Object[] service = session.services.get(0);
        assertEquals("UnFreezeECService", service[2]);
        CommonParam param = (CommonParam) service[3];
        assertEquals("unaudit", param.get("operationKey"));
        // A single id still goes as JSON array text, for example "[31]".
        assertEquals("[31]", param.get("ids"));
        assertEquals(RequestContext.get().getTraceId(), param.get("traceId"));
    }
}
