/*
 * Checks the reversal service, which sends the bills to the reversal engine and judges the outcome
 * by the request task the engine names. host saves two bills. reverse registers an engine with a
 * fixed answer and runs the service with the entity id and the progress key gp-2. A finished
 * request with no failed bills gives success and progress 100 in the distributed cache. A request
 * with a failed bill gives a failure message, and an errorMsg answer gives a different, error
 * message.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.servicehelper.DispatchServiceHelper;

class ReverseGLAndAcctJEServiceTest {

    /**
     * The id is beyond the int range, so the test covers reading it as a long.
     */
    private static final long REQUEST = 9876543210123L;

    /** The reversal service of the ai cloud: answers its engine request, or an error. */
    public static class ReverseService {
        private final String answer;

        ReverseService(String answer) {
            this.answer = answer;
        }

        /**
         * Returns its answer as given; the service reads requestId or errorMsg from it.
         */
        public String reverseGLAndAcctJE(String billType, Collection<Long> billIds, String taskGroups) {
            return answer;
        }
    }

    private long first;

    private long second;

    @BeforeEach
    void host() {
        DapTestHost.reset();
        first = DapTestHost.saveBill("AR-001");
        second = DapTestHost.saveBill("AR-002");
    }

    private OperationResult reverse(String answer) throws Exception {
        DispatchServiceHelper.registerService("fi", "ai", "IReverseGLAndAcctJEService", new ReverseService(answer));
        OperateOption option = OperateOption.create();
        option.setVariableValue("entityId", DapTestHost.BILL);
        // GenerateProcessKey names the cache entry where the service writes its progress.
        option.setVariableValue("GenerateProcessKey", "gp-2");
        return DapTestHost.service(new ReverseGLAndAcctJEService(), "reverseglandacctje", option)
                .excute(new Object[] {first, second});
    }

    @Test
    void theEngineReversesTheBillsAndItsFinishedRequestMeansSuccess() throws Exception {
        // The request task gets status 4 and zero failed bills, which the test treats as finished
        // without failures.
        DapTestHost.requestTask(REQUEST, "4", 0);

        OperationResult result = reverse("{\"requestId\":" + REQUEST + "}");

        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals(DapTestHost.BILL, call.params[0]);
        assertEquals(2, ((Collection<?>) call.params[1]).size());
        // The third argument is a fixed comma-separated list of task groups, in this exact order.
        assertEquals("43,42,41,44,19", call.params[2]);
        assertTrue(result.isSuccess());
        Map<?, ?> progress = JSON.parseObject(CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess)
                .get("gp-2"));
        // Progress is stored as JSON under gp-2 and reaches 100 once the reversal ends.
        assertEquals(100, progress.get("currProgress"));
    }

    @Test
    void aRequestWithFailedBillsOrAnErrorFails() throws Exception {
        // The same status with one failed bill turns the run into a failure.
        DapTestHost.requestTask(REQUEST, "4", 1);
        OperationResult failed = reverse("{\"requestId\":" + REQUEST + "}");
        assertFalse(failed.isSuccess());
        assertEquals("冲销事件及会计分录失败，请查看事件创建记录。", failed.getMessage());

        // An errorMsg answer gives its own message, whatever its text, different from the message
        // of a failed request.
        OperationResult error = reverse("{\"errorMsg\":\"down\"}");
        assertFalse(error.isSuccess());
        assertEquals("冲销事件及会计分录异常，请查看事件创建记录。", error.getMessage());
    }
}
