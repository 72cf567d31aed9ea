package kd.bos.ext.tmc.bizrule.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Each test runs PayAccessAction through BizRuleHost against this stub, which is registered as
 * tmc/fcs/payAccessService in setUp.
 */
class PayAccessActionTest {

    /** The fcs payment-access service: a bill whose source is not audited fails the link check; saved bills are locked. */
    public static class PayAccessService {
        final List<Object> checked = new ArrayList<>();
        final List<Object> saved = new ArrayList<>();
        Set<Object> deleted;

        public Map<Object, String> checkPayAccess(DynamicObject[] bills, Map<String, String> variables,
                                                  boolean isFullNodeCtrl, boolean isBlackList) {
            Map<Object, String> results = new HashMap<>();
            for (DynamicObject bill : bills) {
                checked.add(bill.getPkValue());
                // Results are keyed by the bill's pk as given, here a Long, with a JSON body whose
                // checkResult is "pass" or the message the action reports as the error.
                results.put(bill.getPkValue(), "{\"checkResult\":\"" + (bill.getBoolean("srcaudited") ? "pass" : "源单未审核") + "\"}");
            }
            return results;
        }

        public List<String> savePayAccessAndCheckRepeat(DynamicObject[] bills, String operationKey, Map<String, String> variables) {
            List<String> ids = Arrays.stream(bills).map(b -> b.getPkValue().toString()).collect(Collectors.toList());
            saved.addAll(ids);
            // The stub takes the repeat-control lock for every saved id; the first test expects it
            // released after the run.
            MutexServiceHelper.batchRequest(ids, "cas_paybill", PayAccessAction.REPEATCTRL);
            return ids;
        }

        public void deletePayAccess(Set<Object> ids) {
            deleted = ids;
        }
    }

    /**
     * Both ids are above Integer.MAX_VALUE (2147483647), so they stay equal to the pk keys only as
     * longs.
     */
    private static final long ID1 = 3000000001L;

    private static final long ID2 = 3000000002L;

    private BillEntityType type;

    private final PayAccessService service = new PayAccessService();

    @BeforeEach
    void setUp() {
        BizRuleHost.reset();
        type = BizRuleHost.billType("cas_paybill");
        DispatchServiceHelper.registerService("tmc", "fcs", "payAccessService", service);
        // The access setting for cas_paybill links by sourcebillid; the action asks for that field
        // (asserted below).
        BizRuleHost.stored("fcs_payaccess", "enable", true, "destlkpkfield", "sourcebillid",
                "destentity", BizRuleHost.stored("bos_entityobject", "id", "cas_paybill", "number", "cas_paybill"));
    }

    private DynamicObject payBill(long id, boolean sourceAudited) {
        DynamicObject bill = BizRuleHost.bill(type, id, "FK-" + id);
        bill.set("srcaudited", sourceAudited);
        return bill;
    }

    @Test
    void aBillFailingTheLinkCheckIsRefusedAndThePassingOneIsSavedAndUnlocked() {
        OperateOption option = OperateOption.create();

        // ids as the platform gives them (beyond int): the check results go through JSON keyed by id
        BizRuleHost.Run run = BizRuleHost.run(new PayAccessAction(), type, "pay", option,
                payBill(ID1, true), payBill(ID2, false));

        assertEquals(Arrays.asList("sourcebillid"), run.fieldKeys);
        assertEquals(Arrays.asList(ID1, ID2), service.checked);
        // Only the bill whose source is not audited is refused, with the checkResult text as its
        // message.
        assertEquals(ID2 + ":源单未审核", run.errors.stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.joining(";")));
        // The refused bill is kept out of the save, and ids reach the save as strings.
        assertEquals(Arrays.asList(String.valueOf(ID1)), service.saved);
        assertFalse(DataMutex.isLocked(String.valueOf(ID1), "op_repeatctrl", "cas_paybill"));
    }

    @Test
    void aDeletedPaymentHasItsAccessRecordsDeletedWithoutALinkCheck() {
        BizRuleHost.run(new PayAccessAction(), type, "delete", OperateOption.create(), payBill(ID1, true), payBill(ID2, false));

        // Delete skips the link check and hands on every bill's id, audited or not.
        assertEquals(Arrays.asList(), service.checked);
        assertEquals(new java.util.HashSet<>(Arrays.asList(ID1, ID2)), service.deleted);
    }

    @Test
    void aBillTypeWithoutAccessSettingIsNeitherCheckedNorSaved() {
        BillEntityType other = BizRuleHost.billType("cas_recbill");
        OperateOption option = OperateOption.create();

        BizRuleHost.Run run = BizRuleHost.run(new PayAccessAction(), other, "pay", option, BizRuleHost.bill(other, ID1, "SK-1"));

        // Without a setting for the bill type the action leaves this marker in the option and
        // stops before checking.
        assertEquals("destBillNoPayAccess", option.getVariableValue("payAccessCheckResult"));
        assertEquals(0, run.errors.size() + service.checked.size() + service.saved.size());
    }
}
