/*
 * Checks that RedBlueBillHandle copies a blue sales outbound bill into a red one and that a
 * downstream virtual bill named in the operate option is copied red alongside it. The red copy
 * gets negated rows, links back to the blue rows, and the reason and book date taken from the
 * page. The test puts a stub write-off service in the dispatcher and builds the page, log and
 * remote-service handles the handle needs. It then inspects the generated bills and the
 * dispatcher's recorded calls for the red verify record and the write-off record request.
 */
package kd.bos.ext.scmc.chargeagainst.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.chargeagainst.CaHost;
import kd.bos.ext.scmc.chargeagainst.log.CaLogVo;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.vo.CaPageVo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper.ServiceCall;

class RedBlueBillHandleTest {

    /** The write-off service of the supply chain cloud: org 0 has no write-off plan. */
    public static class WriteOffService {
        /**
         * Returns true for every org id except 0.
         */
        public Boolean isWriteOffPlan(Long orgId) {
            return orgId != 0L;
        }

        /**
         * The body is empty because the test only checks, through the dispatcher's call list, that
         * this was called with the blue bill id.
         */
        public void chargeAgainstRecordByBillIds(Map<String, Object> param) {
        }
    }

    @Test
    void theBlueBillsAreCopiedRedWithTheirWriteOffRecordsAndLinks() {
        CaHost.reset();
        DispatchServiceHelper.registerService("mpscmm", "mscommon", "WriteOffService", new WriteOffService());
        DynamicObject bill = CaHost.bill("im_saloutbill", "SO-1", "3", "300");
        DynamicObject virt = CaHost.bill("im_otheroutbill", "VO-1", "2", "200");
        OperateOption option = OperateOption.create();
        // The value is a JSON map from entity number to a list of ids, the same shape
        // DownBillValid writes into CA_ISVIRTLIST. The handle reads it to find which virtual bills
        // to copy red with the blue one.
        option.setVariableValue("CA_ISVIRTLIST", "{\"im_otheroutbill\":[" + virt.getPkValue() + "]}");
        // The second date is the one that becomes the red bill's bookdate, as the assertion on
        // bookdate below shows.
        CaPageVo page = new CaPageVo(bill, "退货", CaHost.date(8), CaHost.date(9), new CaModelFieldCaChe());
        CaLogService log = new CaLogService(new CaLogVo("im_saloutbill", bill.getPkValue()));
        RedBlueBillHandle handle = RedBlueBillHandle.build(option, log, RemoteServiceHandle.build(log, page), page);

        handle.copyBillAndCaWfRecord(Collections.singletonList(bill));

        DynamicObject red = handle.getAllCaBill().get("im_saloutbill").get(0);
        // The red number is the blue number with a "CX-" prefix, and the comment embeds both the
        // blue number and the page's reason.
        assertEquals("CX-SO-1", red.getString("billno"));
        assertEquals("冲销SO-1，原因为:退货", red.getString("comment"));
        // The red bill starts in status A with ischargeoff set, and its creator is the current
        // user.
        assertEquals("A", red.getString("billstatus"));
        assertTrue(red.getBoolean("ischargeoff"));
        assertEquals(CaHost.date(9), red.getDate("bookdate"));
        assertEquals(CaHost.USER, red.getDynamicObject("creator").getPkValue());
        DynamicObject redRow = red.getDynamicObjectCollection("billentry").get(0);
        DynamicObject blueRow = bill.getDynamicObjectCollection("billentry").get(0);
        // The blue row's 3 and 300 come back as -3 and -300. The red row points at its blue row
        // twice: through srcbillentryid and through the billentry_lk link row, whose table id
        // resolves back to im_saloutbill.
        assertEquals(new BigDecimal("-3"), redRow.getBigDecimal("qty"));
        assertEquals(new BigDecimal("-300"), redRow.getBigDecimal("amount"));
        assertEquals(blueRow.getPkValue(), redRow.get("srcbillentryid"));
        assertEquals(blueRow.getPkValue(), redRow.getDynamicObjectCollection("billentry_lk").get(0).get("billentry_lk_sid"));
        assertEquals("im_saloutbill", new ConvertDataService().loadTableDefine((Long) redRow
                .getDynamicObjectCollection("billentry_lk").get(0).get("billentry_lk_stableid")).getEntityNumber());
        // getAllCaBilled holds the blue side per entity and getAllCaBill holds the red copies, so
        // the virtual row with qty 2 turns up red as -2.
        assertEquals("VO-1", handle.getAllCaBilled().get("im_otheroutbill").get(0).getString("billno"));
        assertEquals(new BigDecimal("-2"), handle.getAllCaBill().get("im_otheroutbill").get(0)
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty"));

        List<ServiceCall> calls = DispatchServiceHelper.getCalls();
        // The blue bill's red verify record goes to ArWrittenOffVerifyService as a map that names
        // the blue bill id and a one-element list with the bill's org.
        ServiceCall redRecord = calls.stream().filter(c -> "generateRedVerifyRecord".equals(c.methodName)).findFirst().get();
        Map<?, ?> detail = (Map<?, ?>) redRecord.params[0];
        assertEquals("ArWrittenOffVerifyService", redRecord.serviceName);
        assertEquals(bill.getPkValue(), detail.get("writtenoffsourcebillid"));
        assertEquals(Collections.singletonList(CaHost.org.getPkValue()), detail.get("writtenofforgids"));
        // The write-off record request carries the blue ids as a list under billId.
        assertTrue(calls.stream().anyMatch(c -> "chargeAgainstRecordByBillIds".equals(c.methodName)
                && Arrays.asList(bill.getPkValue()).equals(((Map<?, ?>) c.params[0]).get("billId"))));
    }
}
