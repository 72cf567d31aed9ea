/*
 * Tests CheckItemExecuteCallBackServiceImpl, which ServiceFactory returns under the executor's
 * callback service name. executeCheckItems takes a CheckItemExecutionParam in its toString form,
 * runs the items, logs each one to fcm_checklog and answers the CheckExecutionResult as JSON.
 * host() saves period 1001, an enabled book of org 7 with that start period, and two preset items:
 * the start-period check, which passes, and FooPlugin, which fails.
 */
package kd.bos.ext.fi.fcm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.fcm.plugins.FooPlugin;
import kd.bos.ext.fi.gl.closeperiod.StartPeriodExistsCheckPlugin;
import kd.bos.orm.DataStore;
import kd.bos.service.ServiceFactory;

class CheckItemExecuteCallBackServiceImplTest {

    /**
     * The cast requires the factory to return this implementation for that name.
     */
    private final CheckItemExecuteCallBackServiceImpl service = (CheckItemExecuteCallBackServiceImpl)
            ServiceFactory.getService(ClosePeriodCheckExecutor.EXECUTOR_MSERVICE_CALLBACK_SERVICE);

    @BeforeEach
    void host() {
        CheckHost.reset();
        CheckHost.period(1001L, "2026-01", "2026-01-01", "2026-01-31");
        CheckHost.save("gl_accountbook", "number", "B1", "org", 7L, "enable", "1", "startperiod", 1001L);
        CheckHost.checkItems(CheckHost.item(1L, "启用期间", StartPeriodExistsCheckPlugin.class.getName(), true),
                CheckHost.item(2L, "示例", FooPlugin.class.getName(), true));
    }

    @Test
    void theCallbackRunsTheItemsAndAnswersAndLogsTheirResults() {
        // The param travels as text, so the service must parse toString's form back.
        String answer = service.executeCheckItems(new CheckItemExecutionParam("1GL", "", 7L, 1001L, null, "op9").toString());

        CheckExecutionResult result = JSON.parseObject(answer, CheckExecutionResult.class);
        assertEquals(2, result.getItemCheckResultList().size());
        for (CheckExecutionResult.CheckResultWrapper wrapper : result.getItemCheckResultList()) {
            // Item 1 passes because book B1 has its start period, and FooPlugin's item 2 always
            // fails.
            assertEquals(wrapper.getCheckItem().getId() == 1L ? ExecuteStatus.PASS : ExecuteStatus.FAIL, wrapper.getExecuteStatus());
        }
        List<DynamicObject> logs = DataStore.select("fcm_checklog", null);
        assertEquals(2, logs.size());
        DynamicObject fooLog = logs.stream().filter(x -> x.getLong("checkitemid") == 2L).findFirst().get();
        assertEquals(ExecuteStatus.FAIL.getCode(), fooLog.getInt("result"));
        // FooPlugin's message for an item without define parameters is stored as the fail cause.
        assertEquals("无参数", fooLog.getString("failcause"));
        assertEquals("op9", fooLog.getString("operationid"));
    }

    @Test
    void noParamNoAnswerAndAFailedRunIsReportedAsTheServiceError() {
        // An empty param yields no answer and runs nothing.
        assertNull(service.executeCheckItems(""));
        // An empty app code fails inside the executor, and the service rethrows that failure with
        // its own prefix in front of the executor's message.
        KDBizException e = assertThrows(KDBizException.class,
                () -> service.executeCheckItems(new CheckItemExecutionParam("", "", 7L, 1001L, null, "").toString()));
        assertTrue(e.getMessage().startsWith("结账检查项执行微服务异常: 参数:bizAppCode"), e.getMessage());
    }
}
