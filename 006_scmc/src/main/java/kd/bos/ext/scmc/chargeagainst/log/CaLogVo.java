/*
 * Collects the charge-against log for one original bill: its status, the generated bill ids per
 * operation, an error message and the service results kept for rollback. Callers fill it step by
 * step. All maps keep insertion order, so entries read back in the order they were recorded.
 */
package kd.bos.ext.scmc.chargeagainst.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.scmc.chargeagainst.consts.BillOpEnum;

/**
 * 冲销日志：被冲销单据、冲销状态、生成的冲销单据、核销服务返回的参数（回退时使用）
 */
public class CaLogVo {

    private final String billType;

    private final Object billId;

    /** 冲销状态：1 冲销中，2 冲销单据已生成 */
    private String castatus = "1";

    private String errMsg;

    /** 被冲销单据id -> 冲销单据 */
    private final Map<Object, Object> caBillEntry = new LinkedHashMap<>(16);

    /** 单据标识#操作 -> 成功的单据id */
    private final Map<String, List<Object>> generateBillEntry = new LinkedHashMap<>(16);

    /** 服务结果名 -> 返回的参数 */
    private final Map<String, List<Map<String, Object>>> wfBackParams = new LinkedHashMap<>(16);

    public CaLogVo(String billType, Object billId) {
        this.billType = billType;
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public Object getBillId() {
        return billId;
    }

    public String getCastatus() {
        return castatus;
    }

    public void setCastatus(String castatus) {
        this.castatus = castatus;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void addCaBillEntry(Object caBilledId, Object caBillId) {
        caBillEntry.put(caBilledId, caBillId);
    }

    public void setGenerateBillEntry(String billType, Collection<Object> successPkIds, BillOpEnum op) {
        // Key example: billType "im_saloutbill" with SAVE gives "im_saloutbill#save"; a repeat for
        // the same bill type and operation replaces the earlier list.
        generateBillEntry.put(billType + "#" + op.getOpKey(), new ArrayList<>(successPkIds));
    }

    public void setGenerateBillEntry(String billType, Collection<Object> successPkIds, String errDetail) {
        // Ids go under billType#error, and each call overwrites errMsg, so only the latest error
        // detail is kept.
        generateBillEntry.put(billType + "#error", new ArrayList<>(successPkIds));
        this.errMsg = errDetail;
    }

    public Map<String, List<Object>> getGenerateBillEntry() {
        return generateBillEntry;
    }

    public void addWfBackParams(String name, Map<String, Object> result) {
        // Results accumulate per name in call order, so one name can hold several results.
        wfBackParams.computeIfAbsent(name, k -> new ArrayList<>(4)).add(result);
    }

    public Map<String, List<Map<String, Object>>> getWfBackParams() {
        return wfBackParams;
    }
}
