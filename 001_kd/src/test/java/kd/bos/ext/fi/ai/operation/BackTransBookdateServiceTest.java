/*
 * Tests the server operation that moves bills' bookkeeping dates back. It checks the restored
 * date, the error for an untransferred bill and the parameter registered in the EC session for the
 * write-back. One bill has a saved record of its earlier bookkeeping date and the other has none.
 */
package kd.bos.ext.fi.ai.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Date;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.BookdateRecondsParam;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BackTransBookdateServiceTest {

    @Test
    void transferredBillsGetTheirFormerBookdateBack() throws Exception {
        // The entity type returned by reset gets a BookdateProp on bookdate before any bill is
        // saved.
        DapTestHost.reset().addProperty(new BookdateProp("bookdate"));
        long moved = DapTestHost.saveBill("AR-001", "billstatus", "C", "bookdate", Date.valueOf("2026-12-01"));
        long notMoved = DapTestHost.saveBill("AR-002", "billstatus", "C", "bookdate", Date.valueOf("2026-11-20"));
        // The record ties the moved bill, by BILL and bill id, to its earlier bookkeeping date
        // with index 1; notMoved has no record.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ai_bookdatereconds");
        record.set("billtype", DapTestHost.BILL);
        record.set("sourcebillid", moved);
        record.set("index", 1);
        record.set("oldbookdate", Date.valueOf("2026-11-15"));
        SaveServiceHelper.save(new DynamicObject[] {record});

        OperationResult result = DapTestHost.service(new BackTransBookdateService(), "backtransbookdate",
                OperateOption.create()).excute(new Object[] {moved, notMoved});

        // notMoved is the only error and is reported with its own key.
        assertFalse(result.isSuccess());
        assertEquals("该单据未执行进行转入下月操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(notMoved, result.getAllErrorOrValidateInfo().get(0).getPkValue());
        // Only the first ten characters of the reloaded value are compared, so the date is checked
        // regardless of how the time part is printed.
        assertEquals("2026-11-15", String.valueOf(BusinessDataServiceHelper.loadSingle(moved, DapTestHost.BILL)
                .get("bookdate")).substring(0, 10));
        // The first EC session registration is expected to carry the BackTransBookdate operation
        // and a list holding just this record's key.
        BookdateRecondsParam param = (BookdateRecondsParam) ECSession.getRegistrations().get(0).serviceParam;
        assertEquals(VoucherOperation.BackTransBookdate, param.getOperation());
        assertEquals(Collections.singletonList(record.getPkValue()), param.getList());
    }
}
