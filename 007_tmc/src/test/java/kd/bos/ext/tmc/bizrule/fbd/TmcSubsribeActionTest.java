/*
 * Checks that the subscribe action, run by BizRuleHost on an audit of two pay bills, hands both
 * bills as one JSON array to the service registered as tmc/fcs/tmcSubscribeService. The nested
 * service completes a future with the first string it gets, so the test waits on that future for
 * up to ten seconds instead of sleeping. The test then reads operatekey, entityname, billid and
 * billno from the array's entries.
 */
package kd.bos.ext.tmc.bizrule.fbd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class TmcSubsribeActionTest {

    /** The fcs subscribe service: keeps the first message it is sent. */
    public static class SubscribeService {
        /**
         * A CompletableFuture ignores any complete call after the first, so a later subscribe
         * would not change what the test reads.
         */
        final CompletableFuture<String> sent = new CompletableFuture<>();

        public void subscribe(String beans) {
            sent.complete(beans);
        }
    }

    private final SubscribeService service = new SubscribeService();

    @BeforeEach
    void reset() {
        BizRuleHost.reset();
        // Registered after reset, so the action's dispatch reaches this test's instance.
        DispatchServiceHelper.registerService("tmc", "fcs", "tmcSubscribeService", service);
    }

    @Test
    void theAuditedBillsArePublishedToTheSubscribeService() throws Exception {
        BillEntityType type = BizRuleHost.billType("cas_paybill");

        BizRuleHost.run(new TmcSubsribeAction(), type, "audit", OperateOption.create(),
                BizRuleHost.bill(type, 11L, "FK-1"), BizRuleHost.bill(type, 12L, "FK-2"));

        // the action publishes on a pool thread: the test waits for the service's call, not for a time
        List<Map> beans = JSON.parseArray(service.sent.get(10, TimeUnit.SECONDS), Map.class);
        // Both bills go out in one dispatch call, not one call per bill.
        assertEquals(1, DispatchServiceHelper.getCalls().size());
        assertEquals(2, beans.size());
        assertEquals("audit", beans.get(0).get("operatekey"));
        assertEquals("cas_paybill", beans.get(0).get("entityname"));
        // JSON gives billid back as some Number type, so it is compared through intValue.
        assertEquals(11, ((Number) beans.get(0).get("billid")).intValue());
        assertEquals("FK-2", beans.get(1).get("billno"));
    }
}
