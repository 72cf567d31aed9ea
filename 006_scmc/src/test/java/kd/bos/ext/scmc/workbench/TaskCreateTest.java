/*
 * Checks that the workbench task actions register their service in a new eventual-consistency
 * session when an operation's transaction ends. assertRegisters runs an action first with no
 * bills, where no session may appear, and then with bills 11 and 12. It checks the session's name,
 * database route, propagation, service address, CommonParam, business type and business info. The
 * create and uncreate tests share it and differ only in service name and business type.
 */
package kd.bos.ext.scmc.workbench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

class TaskCreateTest {

    /**
     * Ends the transaction of an operation on two bills (and on none): the action registers the workbench service
     * in a new eventual-consistency session, with the bills' entity, ids and the operation key.
     */
    static void assertRegisters(AbstractOpBizRuleAction action, String service, String businessType) {
        // Clears the recorded sessions, so index 0 below is the session this action created.
        ECGlobalSession.reset();
        MainEntityType type = new MainEntityType("pm_purorderbill");
        // The session's route must be the bill type's route key, scm.
        type.setDBRouteKey("scm");
        action.setBillEntityType(type);
        DynamicObject[] bills = {new DynamicObject(type), new DynamicObject(type)};
        bills[0].set("id", 11L);
        bills[1].set("id", 12L);

        // An empty bill array must register nothing.
        action.endOperationTransaction(new EndOperationTransactionArgs("audit", new DynamicObject[0]));
        assertTrue(ECGlobalSession.getSessions().isEmpty());
        action.endOperationTransaction(new EndOperationTransactionArgs("audit", bills));

        ECGlobalSession session = ECGlobalSession.getSessions().get(0);
        assertEquals("msbd_workbench_task", session.name);
        assertEquals("scm", session.dbRoute.getRouteKey());
        assertEquals(Propagation.REQUIRES_NEW, session.propagation);
        Object[] registered = session.services.get(0);
        // The first three registered values are the cloud, the app and the service name; the
        // fourth is the CommonParam.
        assertArrayEquals(new Object[]{"mpscmm", "msbd", service}, Arrays.copyOf(registered, 3));
        CommonParam param = (CommonParam) registered[3];
        assertEquals("pm_purorderbill", param.get("entitytype"));
        // The ids arrive as one string in JSON array form: bills 11 and 12 give [11,12].
        assertEquals("[11,12]", param.get("ids"));
        assertEquals("audit", param.get("operationKey"));
        assertEquals(businessType, session.businessType);
        // One entry per bill, written as entity#id.
        assertEquals(Arrays.asList("pm_purorderbill#11", "pm_purorderbill#12"), session.businessInfo);
        assertTrue(session.async);
    }

    @Test
    void itRegistersTheWorkbenchTaskCreation() {
        assertRegisters(new TaskCreate(), "WorkBenchTaskCreateService", "WorkBenchTaskCreate");
    }
}
