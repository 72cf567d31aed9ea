/*
 * Checks where an audit of two pay bills sends them for suspect-repeat generation, depending on a
 * stored fcs_suspectset for cas_paybill on audit. With the set's queue flag off, the bills go to
 * suspectRepeatService.suspectRepeatGen in one dispatch call. With the flag on, they are published
 * as one message on the tmc fcs.inspect topic. With no set stored, nothing is sent.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

class SuspectRepeatGenActionTest {

    private BillEntityType type;

    @BeforeEach
    void setUp() {
        BizRuleHost.reset();
        type = BizRuleHost.billType("cas_paybill");
    }

    private void suspectSet(boolean openMq) {
        // checkop names audit between commas and destentity names the bill type, matching the
        // audit run on cas_paybill.
        BizRuleHost.stored("fcs_suspectset", "checkop", ",audit,", "enable", true, "openmq", openMq,
                "destentity", BizRuleHost.stored("bos_entityobject", "id", "cas_paybill", "number", "cas_paybill"));
    }

    private void audit() {
        BizRuleHost.run(new SuspectRepeatGenAction(), type, "audit", OperateOption.create(),
                BizRuleHost.bill(type, 1L, "FK-1"), BizRuleHost.bill(type, 2L, "FK-2"));
    }

    @Test
    void theAuditedBillsAreHandedToTheSuspectRepeatService() {
        suspectSet(false);

        audit();

        List<DispatchServiceHelper.ServiceCall> calls = DispatchServiceHelper.getCalls();
        assertEquals(1, calls.size());
        assertEquals("suspectRepeatService.suspectRepeatGen", calls.get(0).serviceName + "." + calls.get(0).methodName);
        // The parameters are the entity name, the ids in bill order, the operation key, and null.
        assertEquals(Arrays.asList("cas_paybill", Arrays.asList(1L, 2L), "audit", null), Arrays.asList(calls.get(0).params));
    }

    @Test
    void withTheQueueOpenTheBillsGoAsAMessageAndWithoutASettingNowhere() {
        audit();
        // No set is stored yet, so neither a call nor a message is made.
        assertTrue(DispatchServiceHelper.getCalls().isEmpty() && MQFactory.get().getPublished("tmc", "fcs.inspect").isEmpty());

        suspectSet(true);
        audit();

        List<Object> messages = MQFactory.get().getPublished("tmc", "fcs.inspect");
        assertEquals(1, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.get(0);
        // The message carries the ids as a list and bizDeal as InspectType, with no dispatch call
        // made alongside it.
        assertEquals(Arrays.asList(1L, 2L), message.get("idList"));
        assertEquals("bizDeal", message.get("InspectType"));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }
}
