/*
 * Shared static helpers for the charge-against flow. They build the operation option that marks
 * generated bills, read bill numbers and field metadata, and format operation errors into the
 * CaLogVo and save it. They also call platform services to roll back verify records and
 * reservations, and to build sync data for purchase-side downstream bills. setErrorLog writes
 * through the CaLogService that the caller passes in.
 */
package kd.bos.ext.scmc.chargeagainst.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class CommonUtil {

    /** 冲销生成单据时的操作参数标识 */
    public static final String CA_OPERATION = "ischargeagainst";

    /**
     * 冲销单据执行保存、提交、审核时的操作参数
     */
    public static OperateOption getCaOption() {
        OperateOption option = OperateOption.create();
        // The flag is stored as the string "true" under ischargeagainst, so any save, submit or
        // audit run with this option carries it.
        option.setVariableValue(CA_OPERATION, "true");
        return option;
    }

    public static String getBillNo(DynamicObject bill) {
        // Works only for bills whose entity type is a BillEntityType; the bill number field name
        // comes from metadata.
        return bill.getString(((BillEntityType) bill.getDataEntityType()).getBillNo());
    }

    public static String getDateString(Date date) {
        // A new formatter is built on every call; a null date gives an empty string.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static boolean isExistField(DynamicObject bill, String field) {
        return isExistField(bill.getDataEntityType().getName(), field);
    }

    public static boolean isExistField(String billType, String field) {
        // A null field name returns false before any metadata lookup.
        return field != null && EntityMetadataCache.getDataEntityType(billType).findProperty(field) != null;
    }

    /**
     * 分录上的数量和金额字段（冲销时取反）
     */
    public static List<String> getAmoutAndQtyFieldList(DynamicObject bill, String entryKey) {
        List<String> fields = new ArrayList<>(16);
        EntityType entryType = ((MainEntityType) bill.getDataEntityType()).getAllEntities().get(entryKey);
        // An unknown entry key yields an empty list rather than null.
        if (entryType == null) {
            return fields;
        }
        for (IDataEntityProperty property : entryType.getFields().values()) {
            // Only quantity and amount properties are collected, in the iteration order of the
            // entry's fields.
            if (property instanceof QtyProp || property instanceof AmountProp) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /**
     * 操作失败的详细信息
     */
    public static String getErrDetail(OperationResult result) {
        StringBuilder detail = new StringBuilder();
        if (result.getMessage() != null) {
            detail.append(result.getMessage());
        }
        for (Object info : result.getAllErrorOrValidateInfo()) {
            // Each info is appended after a space and the whole text is trimmed. Example: a null
            // message and one info "x" give "x".
            detail.append(' ').append(info);
        }
        return detail.toString().trim();
    }

    public static void setErrorLog(String billType, OperationResult result, String errorMessage,
                                   CaLogService caLogService) {
        // Records the ids that did succeed under billType#error together with the message, then
        // saves the log at once.
        caLogService.getCaLogVo().setGenerateBillEntry(billType, new HashSet<>(result.getSuccessPkIds()),
                errorMessage);
        caLogService.saveCaLog();
    }

    /**
     * 回退核销/核销记录：把服务当时返回的结果交回给服务
     */
    public static void rollbackWfRecord(List<Map<String, Object>> results, String app, String methodName) {
        // Any app value other than "ap" is routed to the receivable service.
        String serviceName = "ap".equals(app) ? "ApWrittenOffVerifyService" : "ArWrittenOffVerifyService";
        for (Map<String, Object> result : results) {
            // Null results are skipped; each stored result is sent back in its own call, in list
            // order.
            if (result != null) {
                DispatchServiceHelper.invokeBizService("fi", app, serviceName, methodName, new Object[]{result});
            }
        }
    }

    /**
     * 回退释放的预留记录
     */
    public static void removeAllReserveByBillRollBack(String billType, Long billId) {
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService",
                "removeAllReserveByBillRollBack", new Object[]{billType, billId});
    }

    /**
     * 下游有采购入库、采购退货、收货或收货退货单时，协同SRM的参数，否则为null
     */
    public static Map<String, Object> buildSrmSyncData(String billType, Object billId, String type) {
        // The cast requires billId to be a Long.
        Long pkValue = (Long) billId;
        Map<Long, List<BFRow>> targetBills = BFTrackerServiceHelper.findDirtTargetBills(billType, new Long[]{pkValue});
        // A null map, or no entry for this bill, means no downstream bills, so null is returned.
        List<BFRow> bfRows = targetBills == null ? null : targetBills.get(pkValue);
        if (bfRows == null) {
            return null;
        }
        HashSet<Object> ids = new HashSet<>(16);
        ids.add(pkValue);
        Map<String, HashSet<Object>> dataMap = new HashMap<>(16);
        ConvertDataService reader = new ConvertDataService();
        for (BFRow row : bfRows) {
            String entityNumber = reader.loadTableDefine(row.getId().getMainTableId()).getEntityNumber();
            if ("pur_instock".equals(entityNumber) || "pur_return".equals(entityNumber)
                    || "pur_receipt".equals(entityNumber) || "pur_receipt_return".equals(entityNumber)) {
                // Each matching entity maps to the same set, which holds only this bill's id, not
                // the downstream ids.
                dataMap.put(entityNumber, ids);
            }
        }
        // When the downstream bills are all of other types, null is returned as well.
        if (dataMap.isEmpty()) {
            return null;
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("type", type);
        data.put("dataMap", dataMap);
        return data;
    }
}
