/*
 * Writes, reads, updates and deletes execution-detail records in the log database for business
 * operations run by an accounting schema. A single insert takes one source bill. Batch inserts
 * re-read the given bill ids from their business entity to pick up each bill's number and main
 * organisation, then build one record per bill found. createExeLog fills each record from the
 * shared operation info, which supplies the schema, summary-log, app, entity, operation and
 * creator ids. Query, update and delete pass straight through to LogORMHelper on the same entity.
 */
package kd.fi.iep.dao;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.util.LogORMHelper;

/**
 * 单据执行明细日志（日志库 iep_intellexecdetaillog）：记录执行失败的单据，供失败重试策略与执行消息使用
 */
public class IntellAccountSchemaExecLogDaoNew {

    public static final String ENTITY_EXECDETAILLOG = "iep_intellexecdetaillog";

    /**
     * Longest message stored unchanged; createExeLog cuts longer ones.
     */
    private static final int MAX_DETAIL_LENGTH = 500;

    private IntellAccountSchemaExecLogDaoNew() {
    }

    /**
     * 写入一条执行明细日志
     *
     * @param numberType 源单编号类型，1为单据编号，2为编码
     */
    public static void insertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, DynamicObject srcbillObj, String status,
        long operlogId, int numberType, String msg, String mainOrg, String traceId) {
        // The caller supplies the operation log id and number type here, unlike the batch path,
        // which derives them.
        LogORMHelper.insert(new DynamicObject[] {
            createExeLog(exceOperInfo, execstartdate, srcbillObj, status, operlogId, numberType, msg, mainOrg, traceId)});
    }

    /**
     * 为一批单据写入同一执行信息的明细日志
     */
    public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] srcbillIds, String status,
        String msg, String traceId) {
        // Every bill in the batch gets the same msg.
        batchInsert(exceOperInfo, execstartdate, srcbillIds, status, null, msg, traceId);
    }

    /**
     * 为一批单据写入各自错误信息的明细日志
     */
    public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] srcbillIds, String status,
        Map<Object, String> pkErrorMap, String traceId) {
        // Each bill gets its own message from pkErrorMap; a bill with no entry gets a null detail.
        batchInsert(exceOperInfo, execstartdate, srcbillIds, status, pkErrorMap, null, traceId);
    }

    private static void batchInsert(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] srcbillIds, String status,
        Map<Object, String> pkErrorMap, String msg, String traceId) {
        // Nothing is queried or written for a null or empty id array.
        if (srcbillIds == null || srcbillIds.length == 0) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
        String numberProp = null;
        int numberType = 0;
        // billno is preferred over number; when the entity has neither, numberType stays 0 and no
        // bill number is recorded.
        if (IntellAccountSchemaExecLogDao.containsProperty(type, "billno")) {
            numberProp = "billno";
            numberType = 1;
        } else if (IntellAccountSchemaExecLogDao.containsProperty(type, "number")) {
            numberProp = "number";
            numberType = 2;
        }
        // Only id is always selected; the main org and number columns are added only when the
        // entity has them, matching what createExeLog reads back.
        StringBuilder sel = new StringBuilder("id");
        if (Objects.nonNull(type.getMainOrg())) {
            sel.append(',').append(type.getMainOrg());
        }
        if (Objects.nonNull(numberProp)) {
            sel.append(',').append(numberProp);
        }
        // Records follow the bills this query returns, so ids that no longer exist produce no log,
        // and the order may differ from srcbillIds.
        DynamicObjectCollection srcBills =
            QueryServiceHelper.query(exceOperInfo.getBussiness(), sel.toString(), new QFilter("id", "in", srcbillIds).toArray());
        DynamicObject[] logs = new DynamicObject[srcBills.size()];
        for (int i = 0; i < logs.length; i++) {
            DynamicObject srcBill = srcBills.get(i);
            // The lookup key is the bill id as a Long, so the map must be keyed by Long values for
            // a match.
            String detail = pkErrorMap == null ? msg : pkErrorMap.get(srcBill.getLong("id"));
            // The operation log id comes from exceOperInfo here, not from a parameter.
            logs[i] = createExeLog(exceOperInfo, execstartdate, srcBill, status, exceOperInfo.getOperLogId(), numberType, detail,
                type.getMainOrg(), traceId);
        }
        // Skips the insert when the query found none of the bills.
        if (logs.length > 0) {
            LogORMHelper.insert(logs);
        }
    }

    private static DynamicObject createExeLog(IntellExceOperInfo exceOperInfo, Date execstartdate, DynamicObject srcbillObj,
        String status, long operlogId, int numberType, String msg, String mainOrg, String traceId) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_EXECDETAILLOG);
        logObj.set("intelschemaid", exceOperInfo.getSchemaId());
        logObj.set("schemasumlogid", exceOperInfo.getSumLogId());
        logObj.set("opersumlogid", operlogId);
        logObj.set("bizapp", exceOperInfo.getAppId());
        logObj.set("bussiness", exceOperInfo.getBussiness());
        logObj.set("oper", exceOperInfo.getOper());
        logObj.set("creator", exceOperInfo.getCreatorId());
        logObj.set("execstatus", status);
        // A new record starts with an execution count of 0.
        logObj.set("execnumber", 0);
        // An over-long message keeps only its first 500 characters, prefixed with the trace id and
        // ending in "...", so the stored text exceeds 500. E.g. an 800-character message becomes
        // "TraceId:", the id, two spaces, 500 characters and "...".
        if (msg != null && msg.length() > MAX_DETAIL_LENGTH) {
            msg = String.format("TraceId:%s  %s...", traceId, msg.substring(0, MAX_DETAIL_LENGTH));
        }
        logObj.set("execdetail", msg);
        logObj.set("traceid", traceId);
        // A null source bill leaves the org, number and bill id unset.
        if (srcbillObj != null) {
            // mainOrg names the org property read from the bill; null skips it.
            if (Objects.nonNull(mainOrg)) {
                logObj.set("sourceorgid", srcbillObj.get(mainOrg));
            }
            // numberType 1 reads billno, 2 reads number, and any other value stores no number.
            if (numberType == 1) {
                logObj.set("srcbillnumber", srcbillObj.get("billno"));
            } else if (numberType == 2) {
                logObj.set("srcbillnumber", srcbillObj.get("number"));
            }
            logObj.set("srcbillid", srcbillObj.getLong("id"));
        }
        // A missing start date falls back to now; opdate is always the current time, taken
        // separately.
        Date date = execstartdate == null ? new Date() : execstartdate;
        logObj.set("createtime", date);
        logObj.set("lastexectime", date);
        logObj.set("opdate", new Date());
        return logObj;
    }

    /**
     * limit and start page through LogORMHelper.query, which orders by id.
     */
    public static DynamicObjectCollection queryExceLog(String selectFields, QFilter[] filters, int limit, int start) {
        return LogORMHelper.query(ENTITY_EXECDETAILLOG, selectFields, filters, limit, start);
    }

    /**
     * 按id回写明细日志（执行次数、最后执行时间）
     */
    public static void updateExceLog(DynamicObjectCollection execLogs) {
        // Writes every row back as it stands, in one update call.
        LogORMHelper.update(execLogs.toArray(new DynamicObject[0]));
    }

    /**
     * 删除明细日志，返回删除条数
     */
    public static int deleteExecLog(QFilter[] filters) {
        // Returns the count that LogORM.delete reports.
        return LogORMHelper.delete(ENTITY_EXECDETAILLOG, filters);
    }
}
