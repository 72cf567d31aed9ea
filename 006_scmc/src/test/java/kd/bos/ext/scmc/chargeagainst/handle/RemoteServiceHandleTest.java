/*
 * Runs RemoteServiceHandle against a red and blue pair of sales outbound bills, with stub
 * receivable-verify and purchase services in the dispatcher. The setup also stores a BOTP link
 * from the blue bill to a pur_instock bill and a biz group record for the blue bill. The red bill
 * is saved through BillOpHandle before the handle is built, as the charge-against does first.
 * caInterfaceService must make exactly two calls in order, verify then purchase update with type
 * "1", and mark the group record completed. rollBackInterface must make three calls in order,
 * verify rollback, reserve rollback and purchase update with type "0", and clear completed.
 */
package kd.bos.ext.scmc.chargeagainst.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.chargeagainst.CaHost;
import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.vo.CaPageVo;
import kd.bos.ext.scmc.chargeagainst.vo.RedBlueWfVo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** What the charge-against asks of the write-off and purchase services, and hands back when it rolls back. */
class RemoteServiceHandleTest {

    /** The receivables' write-off service: a verify record id for each red bill. */
    public static class ArWrittenOffVerifyService {
        /**
         * Echoes the red bill id back as the verify record id.
         */
        public Map<String, Object> writtenOffVerify(Map<String, Object> param, String billType) {
            Map<String, Object> result = new HashMap<>();
            result.put("verifyrecordid", param.get("writtenoffbillid"));
            return result;
        }

        /**
         * The body is empty because only the presence and order of this call in the dispatcher's
         * list are checked.
         */
        public void writtenOffVerifyRollBack(Map<String, Object> result) {
        }
    }

    /** The purchase cloud's bill service. */
    public static class IBillGenericService {
        /**
         * Any return value would do, since the test reads only the parameters passed in.
         */
        public String updatePurWriteOffStatus(Map<String, Object> data) {
            return "ok";
        }
    }

    /**
     * Flattens the recorded calls to "service.method" strings in call order, so a whole sequence
     * can be compared in one assertion.
     */
    private static List<String> calls() {
        return DispatchServiceHelper.getCalls().stream().map(c -> c.serviceName + "." + c.methodName)
                .collect(Collectors.toList());
    }

    @Test
    void theRedBillsAreVerifiedThePurchaseSideToldAndAllIsHandedBackOnRollback() {
        CaHost.reset();
        DispatchServiceHelper.registerService("fi", "ar", "ArWrittenOffVerifyService", new ArWrittenOffVerifyService());
        DispatchServiceHelper.registerService("scm", "pur", "IBillGenericService", new IBillGenericService());
        DynamicObject blue = CaHost.bill("im_saloutbill", "SO-1", "3", "300");
        DynamicObject red = CaHost.newBill("im_saloutbill", "CX-SO-1", "-3", "-300");
        // pur_instock is the key the purchase update later uses in its dataMap, with the blue id
        // under it.
        BFTrackerServiceHelper.addLink("im_saloutbill", (Long) blue.getPkValue(), "pur_instock", 40L);
        // The group record's completed flag becomes true after caInterfaceService and goes back to
        // false after rollBackInterface.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("msmod_bizgrouprecord");
        group.set("billid", blue.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{group});
        CaPageVo page = new CaPageVo(blue, "退货", CaHost.date(8), CaHost.date(9), new CaModelFieldCaChe());
        CaLogService log = new CaLogService(new CaLogVo("im_saloutbill", blue.getPkValue()));
        // the red bill saved, submitted and audited as the charge-against does first
        BillOpHandle.build(log).billOpService(Collections.singletonMap("im_saloutbill", Collections.singletonList(red)));
        RemoteServiceHandle handle = RemoteServiceHandle.build(log, page);

        handle.caInterfaceService(Collections.singletonMap("im_saloutbill",
                Collections.singletonList(new RedBlueWfVo(red, blue))));

        assertEquals(Arrays.asList("ArWrittenOffVerifyService.writtenOffVerify", "IBillGenericService.updatePurWriteOffStatus"),
                calls());
        // The first recorded call is the verify call. Its writtenoffbillid must equal the stored
        // id of CX-SO-1, found by billno, which is why the red bill is saved before the handle
        // runs.
        Map<?, ?> verify = (Map<?, ?>) DispatchServiceHelper.getCalls().get(0).params[0];
        assertEquals(blue.getPkValue(), verify.get("writtenoffsourcebillid"));
        assertEquals(BusinessDataServiceHelper.load("im_saloutbill", "id", new QFilter("billno", "=", "CX-SO-1").toArray())[0]
                .getPkValue(), verify.get("writtenoffbillid"));
        assertEquals(false, verify.get("isreturnbill"));
        Map<?, ?> srm = (Map<?, ?>) DispatchServiceHelper.getCalls().get(1).params[0];
        assertEquals("1", srm.get("type"));
        // dataMap is keyed by the downstream purchase entity and holds the set of blue bill ids.
        assertEquals(Collections.singleton(blue.getPkValue()), ((Map<?, ?>) srm.get("dataMap")).get("pur_instock"));
        assertEquals(true, BusinessDataServiceHelper.load("msmod_bizgrouprecord", "completed",
                new QFilter("billid", "=", blue.getPkValue()).toArray())[0].get("completed"));

        handle.rollBackInterface();

        // subList(2, 5) skips the two forward calls, leaving exactly the three rollback calls.
        assertEquals(Arrays.asList("ArWrittenOffVerifyService.writtenOffVerifyRollBack",
                "ReserveService.removeAllReserveByBillRollBack", "IBillGenericService.updatePurWriteOffStatus"),
                calls().subList(2, 5));
        // Index 4 is the rollback's purchase update, which sends type "0" where the forward call
        // sent "1".
        assertEquals("0", ((Map<?, ?>) DispatchServiceHelper.getCalls().get(4).params[0]).get("type"));
        assertEquals(false, BusinessDataServiceHelper.load("msmod_bizgrouprecord", "completed",
                new QFilter("billid", "=", blue.getPkValue()).toArray())[0].get("completed"));
    }
}
