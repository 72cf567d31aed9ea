/*
 * Checks that FeeShareOpAction, at the end of an operation transaction, opens an asynchronous
 * combination global session named msmod_feeshare on the bill type's database route and registers
 * the fee share service in it.
 */
package kd.bos.ext.scmc.feeshare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

class FeeShareOpActionTest {

    @Test
    void theBillsGoToTheFeeShareServiceInAnAsyncCombinedSession() {
        ECGlobalSession.reset();
        BillEntityType type = new BillEntityType("im_purinbill");
        // The route key set here must reappear as the session's database route.
        type.setDBRouteKey("scm");
        FeeShareOpAction action = new FeeShareOpAction();
        action.setBillEntityType(type);

        action.endOperationTransaction(new EndOperationTransactionArgs("audit",
                BackFeeShareOpTest.bills(type, 11L, 12L)));

        ECGlobalSession session = ECGlobalSession.getSessions().get(0);
        assertEquals("msmod_feeshare", session.name);
        assertEquals("scm", session.dbRoute.getRouteKey());
        assertEquals(GlobalSessionType.COMBINATION, session.type);
        // Business info holds one "entity#id" text per bill, in bill order, so ids 11 and 12 give
        // "im_purinbill#11" and "im_purinbill#12".
        assertEquals(Arrays.asList("im_purinbill#11", "im_purinbill#12"), session.businessInfo);
        assertTrue(session.async);
        // A registered service is an array: entries 0, 1, 2 and 4 are joined with slashes below,
        // and entry 3 holds the CommonParam.
        Object[] service = session.services.get(0);
        assertEquals("mpscmm/mscommon/FeeShareService/msmod_feeshare_record",
                service[0] + "/" + service[1] + "/" + service[2] + "/" + service[4]);
        CommonParam param = (CommonParam) service[3];
        // The ids are passed as JSON array text, so ids 11 and 12 become "[11,12]".
        assertEquals("[11,12]", param.get("ids"));
        assertEquals("audit", param.get("operationKey"));
    }
}
