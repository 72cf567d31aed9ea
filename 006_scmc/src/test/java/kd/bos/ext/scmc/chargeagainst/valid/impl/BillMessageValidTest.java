/*
 * Checks BillMessageValid, which refuses charge-against of bills by throwing KDBizException with a
 * message naming the cause. Each test starts from a reset CaHost store holding the sales outbound
 * bill SO-1, then stores related records through the save helper or raw SQL. validate runs the
 * validator built from a fresh CaModelFieldCaChe over a bill list, and refusal runs it and returns
 * the exception message. The tests check either the exact message or that validation passes once
 * the cause is removed.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.CaHost;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BillMessageValidTest {

    private DynamicObject bill;

    @BeforeEach
    void storeTheBill() {
        // Reset before each test, so records saved by an earlier test cannot cause a refusal here.
        CaHost.reset();
        bill = CaHost.bill("im_saloutbill", "SO-1", "3", "300");
    }

    private void validate() {
        BillMessageValid.build(new CaModelFieldCaChe()).validate(Collections.singletonList(bill));
    }

    private String refusal() {
        // Fails the test unless validation throws KDBizException; returns the exception's message.
        return assertThrows(KDBizException.class, this::validate).getMessage();
    }

    /**
     * Saves a new entity of the given type with only this one field set.
     */
    private void store(String entity, String field, Object value) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    @Test
    void theBillsStateIsChecked() {
        // Each step clears the previous cause so the next check's message comes up: status B is
        // refused, C passes, then the charged-off flag, then asyncstatus A.
        bill.set("billstatus", "B");
        assertEquals("只有单据状态为非“暂存”、“提交”状态时，才能进行冲销。", refusal());
        bill.set("billstatus", "C");
        bill.set("ischargeoffed", true);
        assertEquals("冲销单据和已被冲销单据不允许冲销。", refusal());
        bill.set("ischargeoffed", false);
        bill.set("asyncstatus", "A");
        assertEquals("单据SO-1异步服务未执行完成，不允许冲销。", refusal());
    }

    @Test
    void consignedBillsOnlyWhenTheInventoryParameterAllowsIt() {
        // With this business type and inventory scheme the bill counts as consignment or
        // outsourcing.
        bill.set("biztype", CaHost.baseData("bd_biztype", "230"));
        bill.set("invscheme", CaHost.baseData("im_invscheme", "211"));
        assertEquals("业务类型为委托代销、委外的单据不允许冲销。", refusal());

        // the parameter holds for the organisation that set it
        DB.execute(DBRoute.of("scm"), "insert into t_im_invdbparam values (1, 'isSalesAgencyAllowCa', '1')");
        assertEquals("业务类型为委托代销、委外的单据不允许冲销。", refusal());
        // Only a parameter row keyed by the bill's own organisation lets the consigned bill pass.
        DB.execute(DBRoute.of("scm"), "insert into t_im_invdbparam values (" + CaHost.org.getPkValue() + ", 'isSalesAgencyAllowCa', '1')");
        validate();
    }

    @Test
    void feeShareRecordsAndSerialNumbersKeepTheBill() {
        DynamicObject costRecord = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        costRecord.set("bizbillid", bill.getPkValue());
        // A cost record whose entry holds a sub-entry row counts as a fee share record.
        costRecord.getDynamicObjectCollection("entry").addNew().getDynamicObjectCollection("subentryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[]{costRecord});
        assertEquals("单据SO-1有费用分摊记录，不允许冲销。", refusal());

        // Removing the entries clears the fee share refusal, so the serial number relation stored
        // next is the one reported.
        costRecord.getDynamicObjectCollection("entry").clear();
        SaveServiceHelper.save(new DynamicObject[]{costRecord});
        store("sbs_billsnrelation", "billid", bill.getPkValue());
        assertEquals("单据SO-1有序列号不允许冲销。", refusal());
    }

    @Test
    void aFeeAdjustmentKeepsOnlyTheBillOfTheCostRecordItAdjusts() {
        DynamicObject other = CaHost.bill("im_saloutbill", "SO-2", "1", "100");
        Object costRecordId = null;
        // After the loop costRecordId holds the cost record of SO-2, the last one saved; these
        // entries have no sub-entry rows.
        for (DynamicObject of : new DynamicObject[]{bill, other}) {
            DynamicObject costRecord = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
            costRecord.set("bizbillid", of.getPkValue());
            costRecord.getDynamicObjectCollection("entry").addNew();
            SaveServiceHelper.save(new DynamicObject[]{costRecord});
            costRecordId = costRecord.getPkValue();
        }
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        // The adjustment points at SO-2's cost record only, so only SO-2 is named in the refusal
        // while SO-1 is not.
        adjust.set("createtype", "I");
        adjust.getDynamicObjectCollection("entryentity").addNew().set("invbillid", costRecordId);
        SaveServiceHelper.save(new DynamicObject[]{adjust});

        assertEquals("单据SO-2有费用分摊记录，不允许冲销。", assertThrows(KDBizException.class, () -> BillMessageValid
                .build(new CaModelFieldCaChe()).validate(Arrays.asList(bill, other))).getMessage());
    }

    @Test
    void anUnsettledWriteOffRecordKeepsTheBill() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_verifyrecord");
        record.set("org", CaHost.org);
        record.set("billid", bill.getPkValue());
        record.set("billtype", "im_saloutbill");
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        // A row matched to bill 77 that is not yet written off makes the record unsettled.
        entry.set("e_billid", 77L);
        entry.set("e_billtype", "ar_finarbill");
        SaveServiceHelper.save(new DynamicObject[]{record});
        assertEquals("单据SO-1有未结清的核销记录，不允许冲销。", refusal());

        // Once that row is written off the record is settled and validation passes.
        entry.set("e_hadwrittenoff", true);
        SaveServiceHelper.save(new DynamicObject[]{record});
        validate();

        // a record of another bill: its settled row for this bill counts, not its unsettled row for a third bill
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("ar_verifyrecord");
        other.set("org", CaHost.org);
        other.set("billid", 66L);
        DynamicObject ours = other.getDynamicObjectCollection("entry").addNew();
        ours.set("e_billid", bill.getPkValue());
        ours.set("e_billtype", "im_saloutbill");
        ours.set("e_hadwrittenoff", true);
        // The row for the third bill is left unsettled, yet validation still passes.
        other.getDynamicObjectCollection("entry").addNew().set("e_billid", 88L);
        SaveServiceHelper.save(new DynamicObject[]{other});
        validate();
    }

    @Test
    void otherBillTypesAreOutOfRange() {
        // Replaces SO-1 with a financial receivable bill, a type outside the validator's range.
        bill = CaHost.bill("ar_finarbill", "AR-1", "1", "1");

        assertEquals("单据AR-1的单据类型为财务应收单，不允许冲销。", refusal());
    }
}
