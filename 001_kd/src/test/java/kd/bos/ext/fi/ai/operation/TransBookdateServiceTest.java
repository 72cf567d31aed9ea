/*
 * Checks the operation that moves a bill's book date into the next month. Before each test the
 * host is reset, and its bill type gets a bookdate property. The first test uses three bills: an
 * audited bill, a bill in saved status and an audited bill that already has a voucher. Only the
 * audited bill may move, and its change must be registered with a distributed-transaction session
 * together with the old date. The second test shows that a bill named in a pending
 * distributed-transaction session is refused and that nothing is registered.
 */
package kd.bos.ext.fi.ai.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Date;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.BookdateReconds;
import kd.bos.ext.fi.ai.BookdateRecondsParam;
import kd.bos.ext.fi.ai.DapTestHost;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TransBookdateServiceTest {

    @BeforeEach
    void host() {
        MainEntityType type = DapTestHost.reset();
        // The service reads and writes bookdate, so the property must be on the bill type before
        // any bill is saved.
        type.addProperty(new BookdateProp("bookdate"));
    }

    private static OperationResult transfer(Long... ids) throws Exception {
        // Returns the whole result, so a test can read the successes and the errors for each bill
        // together.
        return DapTestHost.service(new TransBookdateService(), "transbookdate", OperateOption.create()).excute(ids);
    }

    @Test
    void auditedBillsMoveToTheFirstDayOfNextMonthAndTheChangeIsRecorded() throws Exception {
        // Status C counts as audited; status A is the saved state, which the service refuses.
        long audited = DapTestHost.saveBill("AR-001", "billstatus", "C", "bookdate", Date.valueOf("2026-11-15"));
        long saved = DapTestHost.saveBill("AR-002", "billstatus", "A", "bookdate", Date.valueOf("2026-11-20"));
        long withVoucher = DapTestHost.saveBill("AR-003", "billstatus", "C", "bookdate", Date.valueOf("2026-11-21"));
        // Tracking this bill to entry 9001 gives it a generated voucher, which the service
        // rejects.
        DapTestHost.track(withVoucher, 9001L);
        // An earlier change record for the audited bill, with index 1, so the new record must take
        // the next index.
        DynamicObject earlier = BusinessDataServiceHelper.newDynamicObject("ai_bookdatereconds");
        earlier.set("billtype", DapTestHost.BILL);
        earlier.set("sourcebillid", audited);
        earlier.set("index", 1);
        SaveServiceHelper.save(new DynamicObject[] {earlier});

        OperationResult result = transfer(audited, saved, withVoucher);

        // One refused bill is enough to make the result unsuccessful, even though the audited bill
        // moved.
        assertFalse(result.isSuccess());
        // Errors follow the order of the ids passed in: the status error of the saved bill comes
        // first, then the voucher error of the third bill.
        assertEquals("只有审核状态之后的单据才能执行转入下月操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("该单据已经生成凭证，不能执行转入下月操作。", result.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals(Collections.singletonList(audited), result.getSuccessPkIds());
        // A book date on the 15th becomes the 1st of the next month; only the first ten
        // characters, the date part, are compared.
        assertEquals("2026-12-01", String.valueOf(BusinessDataServiceHelper.loadSingle(audited, DapTestHost.BILL)
                .get("bookdate")).substring(0, 10));
        // The change record is not saved directly; it is registered on the session for
        // TransbookdateUtilService, with a BookdateRecondsParam tagged TransBookdate.
        ECSession.Registration registration = ECSession.getRegistrations().get(0);
        assertEquals("TransbookdateUtilService", registration.serviceName);
        BookdateRecondsParam param = (BookdateRecondsParam) registration.serviceParam;
        assertEquals(VoucherOperation.TransBookdate, param.getOperation());
        BookdateReconds reconds = param.getMap().get(audited);
        // Index 2 is one past the earlier record's index 1, and the record keeps the book date
        // from before the move.
        assertEquals(2, reconds.getIndex());
        assertEquals(Date.valueOf("2026-11-15").getTime(), reconds.getOldbookdate().getTime());
    }

    @Test
    void aBillStillInADistributedTransactionIsRefused() throws Exception {
        long audited = DapTestHost.saveBill("AR-001", "billstatus", "C", "bookdate", Date.valueOf("2026-11-15"));
        // A session of business type transbookdate that has begun and lists the bill id as text
        // marks the bill as still inside a distributed transaction.
        ECSession pending = DtxFactory.createEC("trans_bookdate");
        pending.setBusinessType("transbookdate");
        pending.setBusinessInfo(Collections.singletonList(String.valueOf(audited)));
        pending.begin();

        OperationResult result = transfer(audited);

        assertEquals("该单据还在分布式中，不能执行转入下月操作。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // The refused bill leads to no registration at all.
        assertEquals(0, ECSession.getRegistrations().size());
    }
}
