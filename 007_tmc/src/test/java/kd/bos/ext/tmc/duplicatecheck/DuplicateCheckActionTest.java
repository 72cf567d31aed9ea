/*
 * Tests DuplicateCheckAction, which records how much of each source apply bill and payee row has
 * been pushed to pay bills. It refuses a push that would take more than the source holds. setUp
 * stores apply bill 5001 with rows 6001 (100) and 6002 (200), and drops the cas duplicate tables
 * so the action must create them. pushed builds a pay bill linked to one of those rows. check runs
 * the action inside a required transaction and rolls it back if the action throws, so a refused
 * push leaves no rows. The tests cover occupy, return, a lock held by another check, the
 * no-transaction case and a failed table creation.
 */
package kd.bos.ext.tmc.duplicatecheck;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.DataStore;

class DuplicateCheckActionTest {

    private BillEntityType payBill;

    /** The duplicate set table of the cas app, as the platform's database holds it, emptied; the app's duplicate tables are the code's. */
    static void duplicateTables() {
        // The set table is kept but emptied, while the head, entry and detail tables are dropped
        // so each test starts with none.
        DBRoute route = DBRoute.of("cas");
        DB.execute(route, "CREATE TABLE IF NOT EXISTS T_CAS_DUPLICATESET (FID BIGINT, FSBILLTYPE VARCHAR(50), FSPUSHENTITY VARCHAR(50),"
                + " FSTOTALFIELD VARCHAR(50), FSPUSHFIELD VARCHAR(50), FTBILLTYPE VARCHAR(50), FTPUSEDENTITY VARCHAR(50),"
                + " FTPUSEDFIELD VARCHAR(50), FVERID INT, FTSENTRYIDFIELD VARCHAR(50), FTSIDPOS VARCHAR(50), FTSIDFIELD VARCHAR(50),"
                + " FTSTYPEPOS VARCHAR(50), FTSTYPEFIELD VARCHAR(50))");
        DB.execute(route, "DELETE FROM T_CAS_DUPLICATESET");
        DB.execute(route, "DROP TABLE IF EXISTS T_CAS_DUPLICATEHEAD, T_CAS_DUPLICATEENTRY, T_CAS_DUPLICATEDETAIL");
    }

    @BeforeEach
    void setUp() {
        BizRuleHost.reset();
        duplicateTables();
        BillEntityType applyBill = BizRuleHost.billType("cas_payapplybill");
        payBill = BizRuleHost.billType("cas_paybill");
        payBill.setBizAppNumber("cas");
        // the pay apply bill 5001: 300 to pay, in two payee rows of 100 and 200
        DynamicObject apply = BizRuleHost.bill(applyBill, 5001L, "FKSQ-1");
        apply.set("payeeamount", new BigDecimal("300"));
        // Row 6001 gets 100 and row 6002 gets 200, which adds up to the header's 300.
        for (long rowId = 6001; rowId <= 6002; rowId++) {
            DynamicObject row = new DynamicObject(apply.getDynamicObjectCollection("cas_payinfo").getDynamicObjectType());
            row.set("id", rowId);
            row.set("entry_payeeamount", new BigDecimal(rowId == 6001 ? "100" : "200"));
            apply.getDynamicObjectCollection("cas_payinfo").add(row);
        }
        DataStore.save(new DynamicObject[]{apply});
    }

    /** A pay bill pushed from the payee row of the apply bill, paying the amount. */
    private DynamicObject pushed(long id, long applyRowId, String amount) {
        DynamicObject bill = BizRuleHost.bill(payBill, id, "FK-" + id);
        bill.set("sourcebilltype", "cas_payapplybill");
        DynamicObject row = new DynamicObject(bill.getDynamicObjectCollection("entry").getDynamicObjectType());
        // The pay bill's entry row id is derived from its bill id, for example 70010 for bill
        // 7001.
        row.set("id", id * 10);
        row.set("e_sourcebillid", 5001L);
        row.set("e_sourcebillentryid", applyRowId);
        row.set("e_actamt", new BigDecimal(amount));
        bill.getDynamicObjectCollection("entry").add(row);
        return bill;
    }

    private static void check(OperateEnum operate, DynamicObject... bills) {
        // The action refuses to run outside a transaction, so every check opens one here.
        try (TXHandle tx = TX.required()) {
            try {
                DuplicateCheckAction.getInstance().duplicateCheck(operate, bills);
            } catch (RuntimeException e) {
                // the operation fails: the platform rolls its transaction back
                tx.markRollback();
                throw e;
            }
        }
    }

    static List<String> rows(String sql) {
        return DB.query(DBRoute.of("cas"), sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                // The amount is stripped of trailing zeros so that 100.0000 reads "100".
                rows.add(rs.getString(1) + ":" + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
            }
            return rows;
        });
    }

    @Test
    void aSecondPushOfAPaidRowIsADuplicateAndAFreshRowIsNot() {
        check(OperateEnum.OCCUPY, pushed(7001L, 6001L, "100"));
        Object[] record = ECGlobalSession.getSessions().get(0).services.get(0);
        // The first occupy creates the head table, and the creation is registered as an EC service
        // carrying that table's name.
        assertEquals(asList("DuplicateTableRecordServiceEC", "T_CAS_DUPLICATEHEAD"), asList(record[2], ((CommonParam) record[3]).get("tablename")));
        check(OperateEnum.OCCUPY, pushed(7003L, 6002L, "200"));

        // Row 6001 already has 100 of its 100 pushed, so another 50 is refused.
        KDBizException duplicate = assertThrows(KDBizException.class, () -> check(OperateEnum.OCCUPY, pushed(7002L, 6001L, "50")));

        // The message names both overruns: the row, 100 going to 150, and the header, 300 going to
        // 350.
        assertEquals("本次操作将导致源单出现超额下推，操作已被中止 【FKSQ-1 (100.0000 --> 150.0000) ,FKSQ-1 (300.0000 --> 350.0000) 】",
                duplicate.getMessage());
        // the refused push's rows are rolled back with its operation
        assertEquals(asList("FK-7001:100", "FK-7003:200"), rows("select FTBILLNO, FTAMOUNT from T_CAS_DUPLICATEDETAIL order by FTBILLID"));
    }

    @Test
    void aReturnedPushIsKeptAsReturnedAndFreesItsRowAndNothingIsCheckedOutsideATransaction() {
        check(OperateEnum.OCCUPY, pushed(7001L, 6001L, "100"));
        check(OperateEnum.RETURN, pushed(7001L, 6001L, "100"));

        // The returned push keeps its detail row with its return flag set to 1.
        assertEquals(asList("FK-7001/1:100"), rows("select FTBILLNO || '/' || FISRETURN, FTAMOUNT from T_CAS_DUPLICATEDETAIL"));
        // Returning frees the amount, so head and entry hold nothing for the source.
        assertEquals(asList(), rows("select FSBILLNO, FTAMOUNT from T_CAS_DUPLICATEHEAD union all select FSBILLNO, FTAMOUNT from T_CAS_DUPLICATEENTRY"));
        check(OperateEnum.OCCUPY, pushed(7002L, 6001L, "100"));
        // After the return, row 6001 can be occupied again in full.
        assertEquals(asList("FKSQ-1:100"), rows("select FSBILLNO, FTAMOUNT from T_CAS_DUPLICATEHEAD"));
        // Called directly without check, so no transaction is open.
        KDBizException noTx = assertThrows(KDBizException.class,
                () -> DuplicateCheckAction.getInstance().duplicateCheck(OperateEnum.OCCUPY, new DynamicObject[]{pushed(7004L, 6002L, "1")}));
        assertEquals("操作不在事务中，防重校验失败。", noTx.getMessage());
    }

    @Test
    void aSourceBillLockedByAnotherCheckIsRefused() {
        // Takes the source bill's mutex under the duplicate-check key first, as another check
        // would.
        MutexServiceHelper.request("5001", "cas_payapplybill", "dup_cas_payapplybill");

        KDBizException locked = assertThrows(KDBizException.class, () -> check(OperateEnum.OCCUPY, pushed(7001L, 6001L, "100")));

        assertEquals("其他用户正在进行业务防重校验，请稍后再试。", locked.getMessage());
        // The refused check leaves no detail rows behind.
        assertEquals(asList(), rows("select FTBILLNO, FTAMOUNT from T_CAS_DUPLICATEDETAIL"));
    }

    @Test
    void duplicateTablesThatCannotBeCreatedStopTheCheckWithTheTraceId() {
        // the tdc app's duplicate tables are missing but for an entry table left over: creating them fails
        payBill.setBizAppNumber("tdc");
        // The tdc head table is missing, but a tdc entry table already exists with only FID, so
        // creating the tdc tables fails.
        DB.execute(DBRoute.of("cas"), "DROP TABLE IF EXISTS T_TDC_DUPLICATEHEAD");
        DB.execute(DBRoute.of("cas"), "CREATE TABLE IF NOT EXISTS T_TDC_DUPLICATEENTRY (FID BIGINT)");
        // The trace id is put into the message so the failure can be found in the logs.
        RequestContext.get().setTraceId("trace-9");

        assertEquals("创建防重表发生异常，请联系管理员查看日志[trace-9]。",
                assertThrows(KDBizException.class, () -> check(OperateEnum.OCCUPY, pushed(7001L, 6001L, "100"))).getMessage());
    }
}
