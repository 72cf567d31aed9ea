package kd.bos.ext.fi.ai.v2.fah.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    /** The accounting-entry engine of the ai cloud. */
    public static class EngineService {
        public String buildXLAAndGL(String billType, Set<Long> billIds, String param) {
            return null;
        }
    }

    /** Runs a service of the engine on the two bills as the list's operation does, with the task option. */
    static OperationResult runOnTwoBills(kd.bos.service.operation.EntityOperateService service) throws Exception {
        DapTestHost.reset();
        long first = DapTestHost.saveBill("AR-001");
        long second = DapTestHost.saveBill("AR-002");
        DispatchServiceHelper.registerService("fi", "ai", "IBuildXLAAndGLService", new EngineService());
        OperateOption option = OperateOption.create();
        option.setVariableValue("iscustom", "0");
        option.setVariableValue("taskid", "42");

        OperationResult result = DapTestHost.service(service, "buildacctje", option).excute(new Object[] {first, second});

        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals(DapTestHost.BILL, call.params[0]);
        assertEquals(new HashSet<>(Arrays.asList(first, second)), call.params[1]);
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
}
