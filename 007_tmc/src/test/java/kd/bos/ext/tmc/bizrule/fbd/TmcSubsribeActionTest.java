package kd.bos.ext.tmc.bizrule.fbd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.servicehelper.DispatchServiceHelper;

class TmcSubsribeActionTest {

    @BeforeEach
    void reset() {
        BizRuleHost.reset();
    }

    @Test
    void theAuditedBillsArePublishedToTheSubscribeService() throws InterruptedException {
        BillEntityType type = BizRuleHost.billType("cas_paybill");

        BizRuleHost.run(new TmcSubsribeAction(), type, "audit", OperateOption.create(),
                BizRuleHost.bill(type, 11L, "FK-1"), BizRuleHost.bill(type, 12L, "FK-2"));

        for (int i = 0; i < 100 && DispatchServiceHelper.getCalls().isEmpty(); i++) {
            Thread.sleep(20);
        }
        List<DispatchServiceHelper.ServiceCall> calls = DispatchServiceHelper.getCalls();
        assertEquals(1, calls.size());
        assertEquals("tmcSubscribeService.subscribe", calls.get(0).serviceName + "." + calls.get(0).methodName);
        List<Map> beans = JSON.parseArray((String) calls.get(0).params[0], Map.class);
        assertEquals(2, beans.size());
        assertEquals("audit", beans.get(0).get("operatekey"));
        assertEquals("cas_paybill", beans.get(0).get("entityname"));
        assertEquals(11, ((Number) beans.get(0).get("billid")).intValue());
        assertEquals("FK-2", beans.get(1).get("billno"));
    }
}
