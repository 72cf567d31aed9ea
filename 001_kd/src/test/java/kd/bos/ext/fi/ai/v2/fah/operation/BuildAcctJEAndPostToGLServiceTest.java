/*
 * Checks the service that builds accounting entries and posts them, and provides two helpers that
 * the event service test reuses. runOnTwoBills runs a service with an engine that answers null. It
 * then checks the dispatched call: the bill type, the id set and a JSON parameter that carries the
 * operation key and the option's taskid; both bills must succeed. runWithReply runs a service with
 * a given engine reply. A requestId reply keeps the run successful, while an errorMsg reply fails
 * the run with that message and leaves no bill in the success list.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class BuildAcctJEAndPostToGLServiceTest {

    /** The accounting-entry engine of the ai cloud, answering every call with the reply given. */
    public static class ReplyEngine {
        private final String reply;

        public ReplyEngine(String reply) {
            this.reply = reply;
        }

        /**
         * Ignores its arguments; a null, requestId or errorMsg reply each leads the service to a
         * different outcome.
         */
        public String buildXLAAndGL(String billType, Set<Long> billIds, String param) {
            return reply;
        }
    }

    /** Runs a service of the engine on two bills with the engine answering as given. */
    static OperationResult runWithReply(kd.bos.service.operation.EntityOperateService service, String reply)
            throws Exception {
        DapTestHost.reset();
        // Both helpers reset the host, so bills and recorded calls start fresh on every call.
        Object[] ids = {DapTestHost.saveBill("AR-001"), DapTestHost.saveBill("AR-002")};
        DispatchServiceHelper.registerService("fi", "ai", "IBuildXLAAndGLService", new ReplyEngine(reply));
        // Both services run under the operation key buildacctje, so the checks on the parameter
        // match.
        return DapTestHost.service(service, "buildacctje", OperateOption.create()).excute(ids);
    }

    /** Runs a service of the engine on the two bills as the list's operation does, with the task option. */
    static OperationResult runOnTwoBills(kd.bos.service.operation.EntityOperateService service) throws Exception {
        DapTestHost.reset();
        long first = DapTestHost.saveBill("AR-001");
        long second = DapTestHost.saveBill("AR-002");
        DispatchServiceHelper.registerService("fi", "ai", "IBuildXLAAndGLService", new ReplyEngine(null));
        OperateOption option = OperateOption.create();
        // iscustom and taskid are the options the list operation sets, but only taskid is checked
        // in the forwarded JSON.
        option.setVariableValue("iscustom", "0");
        option.setVariableValue("taskid", "42");

        OperationResult result = DapTestHost.service(service, "buildacctje", option).excute(new Object[] {first, second});

        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals(DapTestHost.BILL, call.params[0]);
        assertEquals(new HashSet<>(Arrays.asList(first, second)), call.params[1]);
        // The third argument is JSON whose option object carries the operation's option variables,
        // so taskid 42 arrives as text.
        Map<?, ?> param = JSON.parseObject((String) call.params[2]);
        assertEquals("buildacctje", param.get("operationKey"));
        assertEquals("42", ((Map<?, ?>) param.get("option")).get("taskid"));
        assertTrue(result.isSuccess());
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(result.getSuccessPkIds()));
        return result;
    }

    @Test
    void theEngineBuildsTheEntriesOfTheBillsAndPostsThem() throws Exception {
        runOnTwoBills(new BuildAcctJEAndPostToGLService());
    }

    @Test
    void onlyAnErrorOfTheEngineFailsTheBills() throws Exception {
        assertTrue(runWithReply(new BuildAcctJEAndPostToGLService(), "{\"requestId\":1}").isSuccess());
        // An errorMsg reply fails the whole run and leaves no bill in the success list.
        OperationResult result = runWithReply(new BuildAcctJEAndPostToGLService(), "{\"errorMsg\":\"未配置分录规则\"}");
        assertFalse(result.isSuccess());
        assertEquals("未配置分录规则", result.getMessage());
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
