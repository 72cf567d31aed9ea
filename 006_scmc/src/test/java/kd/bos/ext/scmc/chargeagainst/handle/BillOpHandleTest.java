package kd.bos.ext.scmc.chargeagainst.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.chargeagainst.CaHost;
import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper.OperateCall;

class BillOpHandleTest {

    @Test
    void theChargeAgainstBillsAreSavedSubmittedAndAuditedAndTheLogSaysSo() {
        CaHost.reset();
        DynamicObject first = CaHost.bill("im_saloutbill", "CX-SO-1", "-3", "-300");
        DynamicObject second = CaHost.bill("im_saloutbill", "CX-SO-2", "-1", "-100");
        CaLogService log = new CaLogService(new CaLogVo("im_saloutbill", 1L));

        BillOpHandle.build(log).billOpService(Collections.singletonMap("im_saloutbill", Arrays.asList(first, second)));

        List<OperateCall> calls = OperationServiceHelper.getCalls();
        assertEquals(3, calls.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("save", "submit", "audit").get(i), calls.get(i).operationKey);
            assertEquals("im_saloutbill", calls.get(i).entityNumber);
            assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), Arrays.asList(calls.get(i).ids));
            assertEquals("true", calls.get(i).option.getVariableValue("ischargeagainst"));
        }
        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()),
                log.getCaLogVo().getGenerateBillEntry().get("im_saloutbill#audit"));
        DynamicObject saved = BusinessDataServiceHelper.load("im_chargeagainst_log", "castatus",
                new QFilter("billid", "=", 1L).toArray())[0];
        assertEquals("2", saved.getString("castatus"));
    }
}
