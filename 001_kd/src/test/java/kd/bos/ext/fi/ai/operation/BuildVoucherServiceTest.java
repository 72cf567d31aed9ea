/*
 * Tests the server generate-voucher operation against stub ai services. It covers bills excluded
 * by _dapn rows, a selection that is entirely excluded, the accounting-entry mode with a finished
 * engine request, and events of two event classes. It checks which dispatch method is called, with
 * which ids and parameter JSON, and the result and progress that follow.
 */
package kd.bos.ext.fi.ai.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BuildVoucherServiceTest {

    /** The voucher and accounting-entry services of the ai cloud: no error, one engine request. */
    public static class AiServices {
        public String buildVoucher(String billType, Set<Long> billIds, String param) {
            return "";
        }

        public String eventBuildVoucher(String billType, Set<Long> eventIds, String param, Long eventClassId) {
            return "";
        }

        public String buildXLAAndGL(String billType, Set<Long> billIds, String param) {
            return "{\"requestId\":1234567890123}";
        }
    }

    private long first;

    private long second;

    @BeforeEach
    void host() {
        DapTestHost.reset();
        first = DapTestHost.saveBill("AR-001", "billstatus", "C");
        second = DapTestHost.saveBill("AR-002", "billstatus", "C");
        DispatchServiceHelper.registerService("fi", "ai", "BuildVoucherService", new AiServices());
        DispatchServiceHelper.registerService("fi", "ai", "IBuildXLAAndGLService", new AiServices());
    }

    /**
     * The GenerateProcessKey value gp-1 is the distributed-cache key under which the first test
     * reads the progress.
     */
    private OperationResult build() throws Exception {
        OperateOption option = OperateOption.create();
        option.setVariableValue("GenerateProcessKey", "gp-1");
        BuildVoucherService service = DapTestHost.service(new BuildVoucherService(), "generatevoucher", option);
        Map<String, Object> meta = new HashMap<>();
        // The operation metadata nests a parameter map whose parameter entry is JSON; the test
        // expects multidap from it to reach the service parameter.
        meta.put("parameter", Collections.singletonMap("parameter", "{\"multidap\":false}"));
        service.setOperateMetaMap(meta);
        return service.excute(new Object[] {first, second});
    }

    /**
     * A _dapn row with fsourcebillid equal to the bill id marks that bill as set not to generate.
     */
    private void setNotToGenerate(long billId) {
        DB.execute(DBRoute.of("fi"), "insert into t_ar_finarbill_dapn (fid, fsourcebillid) values (?, ?)",
                new Object[] {billId + 1, billId});
    }

    @Test
    void theVoucherServiceGetsTheBillsNotSetAside() throws Exception {
        setNotToGenerate(second);

        // Only the first bill is expected to reach buildVoucher. Its parameter JSON should carry
        // the operation key and multidap, and the progress under gp-1 should reach 100.
        OperationResult result = build();

        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals("buildVoucher", call.methodName);
        assertEquals(DapTestHost.BILL, call.params[0]);
        assertEquals(Collections.singleton(first), call.params[1]);
        Map<?, ?> param = JSON.parseObject((String) call.params[2]);
        assertEquals("generatevoucher", param.get("operationKey"));
        assertEquals(false, param.get("multidap"));
        assertTrue(result.isSuccess());
        assertEquals(Collections.singletonList(first), result.getSuccessPkIds());
        Map<?, ?> progress = JSON.parseObject(CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess)
                .get("gp-1"));
        assertEquals(100, progress.get("currProgress"));
    }

    @Test
    void billsAllSetAsideFailWithoutCallingTheService() throws Exception {
        setNotToGenerate(first);
        setNotToGenerate(second);

        // With both bills set aside, the operation is expected to fail with one error and dispatch
        // nothing.
        OperationResult result = build();

        assertFalse(result.isSuccess());
        assertEquals("选中的单据已经设置不生成凭证，操作失败。", result.getAllErrorInfo().get(0).getMessage());
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }

    @Test
    void inTheAccountingEntryModeTheEngineBuildsThemAndItsRequestDecides() throws Exception {
        // Mode 1 routes to the engine, and the request task with id 1234567890123, status 4 and
        // zero failed bills is expected to make the operation succeed.
        DapTestHost.setMode("1");
        DapTestHost.requestTask(1234567890123L, "4", 0);

        OperationResult result = build();

        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals("buildXLAAndGL", call.methodName);
        // The parameter JSON is expected to list task groups 12 through 19 as one comma-separated
        // string.
        assertEquals("12,13,14,15,16,17,18,19", JSON.parseObject((String) call.params[2]).get("includeTaskGrp"));
        assertTrue(result.isSuccess());
    }

    @Test
    void theEventsOfTheEventLogGroupAreBuiltAloneAndOnce() throws Exception {
        long[] events = new long[2];
        for (int i = 0; i < 2; i++) {
            // Two event classes with appversion 1 and 2, each with one saved event.
            DynamicObject eventClass = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
            eventClass.set("number", "EC" + i);
            eventClass.set("appversion", String.valueOf(i + 1));
            SaveServiceHelper.save(new DynamicObject[] {eventClass});
            DynamicObject event = BusinessDataServiceHelper.newDynamicObject("ai_event");
            event.set("eventclass", eventClass);
            SaveServiceHelper.save(new DynamicObject[] {event});
            events[i] = (Long) event.getPkValue();
        }
        BuildVoucherService service = new BuildVoucherService();
        // Runs on the ai_event entity with empty metadata, so no parameter JSON comes from the
        // metadata.
        service.initialize(EntityMetadataCache.getDataEntityType("ai_event"), "generatevoucher", null);
        service.setOption(OperateOption.create());
        service.setOperateMetaMap(new HashMap<>());

        service.excute(new Object[] {events[0], events[1]});

        for (DispatchServiceHelper.ServiceCall call : DispatchServiceHelper.getCalls()) {
            // A call to eventBuildVoucher must carry only the first event; any other method must
            // carry only the second, so each event is built alone.
            assertEquals(Collections.singleton(events["eventBuildVoucher".equals(call.methodName) ? 0 : 1]), call.params[1]);
        }
        // Exactly two calls, so neither event is built twice.
        assertEquals(2, DispatchServiceHelper.getCalls().size());
    }
}
