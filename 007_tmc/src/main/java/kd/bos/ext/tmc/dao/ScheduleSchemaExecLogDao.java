/*
 * Records the execution of a schedule scheme at three levels: a scheme summary log
 * (fcs_schedule_log, with one entry row per task entry of the scheme), an operation summary log
 * per business operation (fcs_scheduleopersum_log), and one detail log per processed bill
 * (fcs_scheduledetail_log). New rows are built as dynamic objects and written with
 * SaveServiceHelper. Status, counts and end times are then changed by direct SQL on the physical
 * tables through the tmc route. Rows start in PROCESSING status. Several entry updates only match
 * rows still in that status, so an entry row is closed at most once.
 */
package kd.bos.ext.tmc.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.enums.ScheduleExecuteType;
import kd.bos.ext.tmc.model.ScheduleExceOperInfo;
import kd.bos.ext.tmc.model.ScheduleProposalExecInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务调度后台事务日志,变化日志
 * 
 *
 */
public class ScheduleSchemaExecLogDao {
    private static final Log logger = LogFactory.getLog("ScheduleSchemaExecLogDao");

    /**
     * 方案执行前，插入一行执行汇总日志
     * 
     * @param schedule
     *            方案单据
     * @param execstartdate 执行开始时间
     */
    public static DynamicObject insertExceSumLog(DynamicObject schedule,Date execstartdate, String taskId,ScheduleExecuteType type) {
        TaskInfo taskInfo = JobClient.queryTask(taskId);
        logger.info("taskInfo {}", SerializationUtils.toJsonString(taskInfo));
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("fcs_schedule_log");
        String tableName = obj.getDataEntityType().getAlias();
        // Reserves one id from the entity's table before saving, so the id is known and can be
        // used by the raw SQL update after the save.
        long[] ids = DBServiceHelper.genLongIds(tableName, 1);
        // id
        long id = ids[0];
        obj.set("id", id);

        // The bill number is a fresh Uuid16 string, which gives each summary log a distinct number
        // without any coding rule.
        obj.set("billno", Uuid16.create().toString());
        obj.set("billstatus", "A");
        obj.set("creator", RequestContext.get().getCurrUserId());
        // 单据
        obj.set("schedule", schedule);

        // 单据大类
        obj.set("tasktype", schedule.getString("tasktype"));
        
        // The enum value is stored, not its name. update2SchemaSumLog reads the execute type from
        // its own parameter instead of from this column.
        obj.set("type", type.getValue());
        
        obj.set("maintaskid", taskId);
        // 插入日志明细
        DynamicObjectCollection taskEntrys = schedule.getDynamicObjectCollection("taskentry");
        DynamicObjectCollection entry = obj.getDynamicObjectCollection("entryentity");
        // One entry row is added per task entry of the scheme. Each row copies the seq, the entry
        // id as taskid and the task name, and starts PROCESSING with the shared start time. An
        // empty taskentry collection yields a header with no entry rows.
        taskEntrys.forEach(taskEntry -> {
            DynamicObject row = entry.addNew();
            row.set("seq", taskEntry.getInt("seq"));
            row.set("taskid", taskEntry.getString("id"));
            row.set("taskname", taskEntry.getString("taskname"));
            row.set("executestatus", ScheduleExecuteStatus.PROCESSING.getStatus());
            row.set("starttime",execstartdate);
            
        });
        
        SaveServiceHelper.save(new DynamicObject[] {obj});
        // 保存后将日志明细的结束时间置空
        DB.execute(DBRoute.of("tmc"), " update t_fcs_schedule_log_entry set fendtime = ? where fid = ?",new Object[] {null,id});
        return obj;
        
    }
    
    // 插入方案执行业务操作汇总日志
    public static long insertOperSumLog(Long schemaId, Long schemasumlogid, Date execstartdate, ScheduleExceOperInfo src, Integer billQty,String execdetail) {

        // Builds one operation summary row linked to the scheme id and to the scheme summary log
        // id, in PROCESSING status. The returned id is the key that update2OperSumLog and
        // updateOperSumLog use later.
        final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduleopersum_log");
        final String tableName = obj.getDataEntityType().getAlias();
        final long[] ids = DBServiceHelper.genLongIds(tableName, 1);
        // id
        final long id = ids[0];
        obj.set("id", id);
        obj.set("schedule", schemaId);
        obj.set("bizapp", src.getAppId());
        obj.set("bussiness", src.getBussiness());
        obj.set("oper", src.getOper());
        obj.set("opername", src.getOperName());
        obj.set("schemasumlogid", schemasumlogid);
        // A null start date falls back to the current time, so the row never lacks a start date.
        if (execstartdate == null) {
            execstartdate = new Date();
        }
        obj.set("execstartdate", execstartdate);
        obj.set("execstatus", ScheduleExecuteStatus.PROCESSING.getStatus());
        obj.set("billqty", billQty);
        obj.set("execdetail", execdetail);
        
        // Saves in a new transaction, so the row commits on its own, apart from the caller's
        // transaction. Any failure marks that transaction for rollback and is rethrown, so no
        // partial row remains.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] { obj });
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return id;
    }

    /**
     * Finds other summary logs of the same scheme that still have a PROCESSING entry row; the id
     * != sumLogId filter leaves the current run alone. Each one gets the header result "failure",
     * and its processing entries are closed as FAIL with the current time and the timeout message.
     * Example: scheme 100, current log 7, older log 5 still processing: log 5 is failed and log 7
     * is untouched.
     */
    public static void updateAllProcessingSchemaFail(Long schemaId,Long sumLogId) {
        Date nowDate = new Date();

        QFilter schemaIdFilter = new QFilter("schedule.id", "=", schemaId);
        QFilter execstatusFilter = new QFilter("entryentity.executestatus", "=", ScheduleExecuteStatus.PROCESSING.getStatus());
        QFilter sumLogIdFilter = new QFilter("id", "!=", sumLogId);
        String errMsg = ResManager.loadKDString("超时自动退出。", "ScheduleSchemaExecLogDao_0", "bos-ext-tmc", new Object[0]);
        DynamicObjectCollection isExistProcessingData = getBussinessObj("fcs_schedule_log",
				"id,entryentity.executestatus,entryentity.endtime,entryentity.executedetails",
				new QFilter[] { execstatusFilter, schemaIdFilter, sumLogIdFilter});

        // The collection is null when the query threw, because getBussinessObj swallows the error.
        // If a log id comes back more than once, the repeated entry update matches no rows,
        // because those rows are no longer PROCESSING.
        if (isExistProcessingData != null) {
            for (DynamicObject singleDb : isExistProcessingData) {
                updateExecLogResult(singleDb.getLong("id"), "failure");
                updateExecSumLog(singleDb.getLong("id"), ScheduleExecuteStatus.FAIL.getStatus(), nowDate, errMsg );
            }
        }
    }
    // 每个执行业务执行完后，更新操作汇总日志的执行结果和单据数量。
    public static void update2OperSumLog(long id, String execstatus, Date execEnddate, String errorMsg, int qty,
        int successBillQty, int failBillQty) {
        // The parameters follow the placeholder order: end date, status, detail, success count,
        // fail count, total, id. The success and fail counts are added to the stored values, while
        // fbillqty is overwritten. Example: a stored fsuccessbillqty of 3 and a call with 2 give
        // 5.
        List<Object> paramsList = new ArrayList<>(3);
        paramsList.add(execEnddate);
        paramsList.add(execstatus);
        paramsList.add(errorMsg);
        paramsList.add(successBillQty);
        paramsList.add(failBillQty);
        paramsList.add(qty);
        paramsList.add(id);
        final String update2OperSumLogExecResultSql =
            "update t_fcs_scheduleopersum_log set fexecenddate = ?," + "fexecstatus = ? ,"
                + "fexecdetail = ?, " + "fsuccessbillqty = fsuccessbillqty + ?, "
                + "ffailbillqty = ffailbillqty + ?, " + "fbillqty = ? " + "where fid = ?;";
        DB.execute(DBRoute.of("tmc"), update2OperSumLogExecResultSql, paramsList.toArray());
    }
    
    // 业务操作的执行记录 ，批量保存
    public static void batchInsertExceLog(ScheduleExceOperInfo exceOperInfo, Date execstartdate, Object[] sucessList,
        String status, String msg,String traceId) {
        // A null or empty id array only writes an info log and returns, with no query and no
        // transaction.
        if (sucessList == null || sucessList.length == 0) {
            logger.info("任务调度后台事务日志，插入日志数据为空");
            return;
        }
        
        // 单据编号字段和主组织字段

        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());

        String billnoNumber = null;
        int number_type = 0;
        // Picks the field that holds the source bill's number: billno, except for the
        // ai_buildreport entity, else number. number_type 1 or 2 tells createExeLog which field to
        // copy, and 0 means no number is recorded.
        if (containsProperty(type, "billno") && !type.getName().equalsIgnoreCase("ai_buildreport")) {
            billnoNumber = "billno";
            number_type = 1;
        } else {
            if (containsProperty(type, "number")) {
                // 编码的较少.
                billnoNumber = "number";
                number_type = 2;
            }
        }
        // Builds the select list. Example: an entity with main org field "org" and a billno field
        // gives "id,org,billno".
        StringBuilder sel = new StringBuilder("id");
        if (Objects.nonNull(type.getMainOrg())) {
            sel.append(",").append(type.getMainOrg());
        }

        if (Objects.nonNull(billnoNumber)) {
            sel.append(",").append(billnoNumber);
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                // The query runs inside the new transaction. If it throws, getBussinessObj returns
                // null and the map below becomes empty.
                DynamicObjectCollection coll = getBussinessObj(exceOperInfo.getBussiness(),
                    sel.toString(), new QFilter("id", "in", sucessList).toArray());

                // Keys are String.valueOf(id), so ids match whether sucessList holds Long or
                // String values. Duplicate ids in the result keep the first row.
                Map<String, DynamicObject> rowById = coll == null ? Collections.emptyMap()
                        : coll.stream().collect(Collectors.toMap(row -> String.valueOf(row.get("id")), row -> row, (first, other) -> first));
                // One detail log is made per input id, even for ids the query did not return.
                // Those logs carry no source bill number or id, because createExeLog is passed
                // null. Duplicate input ids give duplicate logs.
                final DynamicObject[] exeLogArray = new DynamicObject[sucessList.length];
                for (int i = 0; i < sucessList.length; i++) {
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduledetail_log");
                    createExeLog(exceOperInfo, execstartdate, logObj, rowById.get(String.valueOf(sucessList[i])), status, number_type, msg,traceId);
                    exeLogArray[i] = logObj;
                }
                SaveServiceHelper.save(exeLogArray);
            } catch (Throwable e) {
                h.markRollback();
                logger.error("任务调度后台事务日志，执行成功的单据，插入日志数据发生报错:" + e);
                throw e;

            }
        }
    }

    /**
     * 重写一个方法，为了减少遍历，执行失败的单据，加个记录的
     * @param exceOperInfo ScheduleExceOperInfo
     * @param execstartdate execstartdate
     * @param allObjs allObjs
     * @param failbillObjs failbillObjs
     * @param pkErrorMap pkErrorMap
     * @param traceId traceId
     */
    public static void batchInsertExceLog(ScheduleExceOperInfo exceOperInfo, Date execstartdate, List<Object> allObjs,
    		List<Object> failbillObjs,Map<Object, String> pkErrorMap,String traceId) {
    	// Unlike the array overload, this one loops over the query result, not the input, so ids
    	// not found produce no log. The query runs before the transaction opens. A null result
    	// makes requireNonNull throw inside the try, which rolls back and rethrows.
    	if (allObjs == null || allObjs.size() <=0) {
    		return;
    	}
    	MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());

    	String billnoNumber = null;
    	int numberType = 0;
    	if (containsProperty(type, "billno")) {
    		billnoNumber = "billno";
    		numberType = 1;
    	} else {
    		if (containsProperty(type, "number")) {
    			// 编码的较少.
    			billnoNumber = "number";
    			numberType = 2;
    		}

    	}
    	String sel = "id" + (type.getMainOrg()==null?"":("," + type.getMainOrg())) + (billnoNumber==null?"":("," + billnoNumber));
    	
    	DynamicObjectCollection coll = getBussinessObj(exceOperInfo.getBussiness(), sel,
    				new QFilter("id", "in", allObjs).toArray());
    	try (TXHandle h = TX.requiresNew()) {
    		try {
    			List<DynamicObject> exeLogList = new ArrayList<>(allObjs.size());
    			for (int i = 0; i < Objects.requireNonNull(coll).size(); i++) {
    				Object objId = coll.get(i).get("id");

    				String status = ScheduleExecuteStatus.SUCCESS.getStatus();
    				String msg = "";
    				// List.contains uses equals, so the ids in failbillObjs must have the same
    				// Java type as the ids the query returns (a Long never equals a String). A
    				// matching id gets FAIL and its message from pkErrorMap. Any other id gets
    				// SUCCESS with an empty message.
    				if (failbillObjs.contains(objId)) {
    					status = ScheduleExecuteStatus.FAIL.getStatus();
    					msg = pkErrorMap.get(objId);
    				}
    				DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduledetail_log");

    				createExeLog(exceOperInfo, execstartdate, logObj, coll.get(i), status, numberType, msg,traceId);
    				exeLogList.add(logObj);
    			}
    			// The save is skipped when the query returned no rows.
    			if(exeLogList.size() >0 ){
    				SaveServiceHelper.save(exeLogList.toArray(new DynamicObject[0]));
    			}
    		} catch (Exception e) {
    			h.markRollback();
    			logger.error("任务调度后台事务日志，执行失败的单据，插入日志数据发生报错:" + e);
    			throw e;
    		}
    	}
    }
    
    
    /**
     * Despite its name, the first parameter is the entity name passed to the query. A query
     * failure is logged and turned into a null return, so every caller must handle null.
     */
    private static DynamicObjectCollection getBussinessObj(String exceOperInfo, String sel, QFilter[] in) {
        DynamicObjectCollection coll = null;
        try {
            coll = QueryServiceHelper.query(exceOperInfo, sel, in);
        } catch (Exception e) {
            logger.error("任务调度获取业务单据数据错误，", e);
        }
        return coll;
    }


    // 更新方案执行汇总日志
    public static void update2SchemaSumLog(long sumLogId, long taskId, int quantity, String execStatus, Date date,
        int failSumPkIdSize, int successBillSumQty, int failBillSumQty,ScheduleExecuteType execType,String execDetails) {
    	// Builds the detail text from the counts. A STOP status with AUTO execution gives the
    	// "reached stop time" text, any other STOP gives the manual-stop text, and all other
    	// statuses give the plain count text. Example: quantity 10, success 8, failures 2 fill the
    	// three placeholders with 10, 8, 2. execStatus must be non-null because equals is called
    	// on it.
    	String executeDetails;
        if (execStatus.equals(ScheduleExecuteStatus.STOP.getStatus())) {
        	if(execType == ScheduleExecuteType.AUTO){
        		executeDetails = String.format(ResManager.loadKDString("该方案到达设置的【中止执行时间】，已中止执行。本次方案执行共获取【%1$s】条数据，成功【%2$s】条，错误【%3$s】条。",
                        "ScheduleSchemaExecLogDao_1", "bos-ext-tmc", new Object[0]), quantity, successBillSumQty, failBillSumQty);
        	}else {
        		executeDetails = String.format(ResManager.loadKDString("该方案已手动中止执行。本次方案执行共获取【%1$s】条数据，成功【%2$s】条，错误【%3$s】条。",
        				"ScheduleSchemaExecLogDao_2", "bos-ext-tmc", new Object[0]), quantity, successBillSumQty, failBillSumQty);
            }
        } else {
            executeDetails =
                String.format(ResManager.loadKDString("本次方案执行共获取【%s】条数据，成功【%s】条，错误【%s】条。",
                    "ScheduleSchemaExecLogDao_3", "bos-ext-tmc", new Object[0]), quantity, successBillSumQty, failBillSumQty);
        }
        update2ExecuteSumLog(sumLogId, taskId, quantity, execStatus, date, failSumPkIdSize,executeDetails);
    }
    
    
    /**
     * Closes the current run as STOP using the running totals held in schemeExecInfo.
     * executeDetails stays null when the execute type is neither AUTO nor MANUAL. The delegated
     * update only changes the entry row if it is still PROCESSING.
     */
    public static void stopExecuteSchema(ScheduleProposalExecInfo schemeExecInfo) {
        final String sumStatus = ScheduleExecuteStatus.STOP.getStatus();
        int successBillSumQty = schemeExecInfo.getRecordTSC();
        int failBillSumQty = schemeExecInfo.getRecordTFC();
        int billSumQty = schemeExecInfo.getRecordTC();
        String executeDetails = null;

        ScheduleExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        if (ScheduleExecuteType.AUTO == (exceOperInfo.getExecuteType())) {
        	executeDetails = String.format(ResManager.loadKDString("该方案到达设置的【中止执行时间】，已中止执行。本次方案执行共获取【%1$s】条数据，成功【%2$s】条，错误【%3$s】条。",
                    "ScheduleSchemaExecLogDao_1", "bos-ext-tmc", new Object[0]), billSumQty, successBillSumQty, failBillSumQty);
        } 
        if (ScheduleExecuteType.MANUAL == (exceOperInfo.getExecuteType())) {
        	executeDetails = String.format(ResManager.loadKDString("该方案已手动中止执行。本次方案执行共获取【%1$s】条数据，成功【%2$s】条，错误【%3$s】条。",
                    "ScheduleSchemaExecLogDao_2", "bos-ext-tmc", new Object[0]), billSumQty, successBillSumQty, failBillSumQty);
        }
        
        update2ExecuteSumLog(exceOperInfo.getSumLogId(), exceOperInfo.getTaskId(), billSumQty, sumStatus, new Date(),billSumQty,executeDetails);
    }


    /**
     * Fills one detail log from the operation info; execnumber always starts at 0. The source bill
     * id is set only when srcbillObj is non-null, and the number comes from billno or number
     * according to numberType.
     */
    public static void createExeLog(ScheduleExceOperInfo exceOperInfo, Date execstartdate, DynamicObject logObj,
        DynamicObject srcbillObj, String status, int numberType, String msg,String traceId) {

        logObj.set("schedule_id", exceOperInfo.getSchemaId());
        logObj.set("bizapp_id", exceOperInfo.getAppId());
        logObj.set("bussiness", exceOperInfo.getBussiness());
        logObj.set("taskname", exceOperInfo.getOperName());
        logObj.set("oper", exceOperInfo.getOper());
        logObj.set("opersumlogid", exceOperInfo.getOperLogId());
        logObj.set("creator_id", exceOperInfo.getCreatorId());
        logObj.set("taskid", exceOperInfo.getTaskId());
        logObj.set("result", status);
        logObj.set("execnumber", 0);
        
        // A message longer than 1500 characters is cut to its first 1500 characters, prefixed with
        // the trace id and suffixed with "...". Example: a 2000-character message becomes
        // "TraceId:<traceId>  <first 1500 chars>...". Shorter messages are stored as they are,
        // without the trace id.
        if(null!=msg && msg.length()>1500) {
        	msg = String.format("TraceId:%s  %s...", traceId, msg.substring(0, 1500));
        }
        logObj.set("exception",msg);
        
        if (srcbillObj != null) {
            if (numberType == 1) {
                logObj.set("srcbillnumber", srcbillObj.get("billno"));
            } else if (numberType == 2) {
                logObj.set("srcbillnumber", srcbillObj.get("number"));
            }
            logObj.set("srcbillid", srcbillObj.getLong("id"));
        }
        // A null start date becomes the current time, and the same value fills both createtime and
        // lastexectime.
        if (execstartdate == null) {
            execstartdate = new Date();
        }
        logObj.set("createtime", execstartdate);
        logObj.set("lastexectime", execstartdate);
    }


    /**
     * 更新方案执行汇总日志
     * 
     * @param id              id
     * @param execstatus      执行状态
     * @param execEnddate     结束时间
     * @param quantity        执行数量
     * @param failSumPkIdSize 执行失败的数量
     */
    public static void update2ExecuteSumLog(long id, long taskId, Integer quantity, String execstatus, Date execEnddate, Integer failSumPkIdSize,String executeDetails) {
    	// Updates only the entry rows of summary log id whose ftaskid equals taskId as a string
    	// and whose status is still PROCESSING. A repeated call, or a row already closed,
    	// therefore changes nothing. The parameters follow the placeholder order.
    	List<Object> paramsList = new ArrayList<>(6);
        paramsList.add(execEnddate);
        paramsList.add(quantity);
        paramsList.add(failSumPkIdSize);
        paramsList.add(executeDetails);
        paramsList.add(execstatus);
		paramsList.add(id);
		paramsList.add(String.valueOf(taskId));
		paramsList.add(ScheduleExecuteStatus.PROCESSING.getStatus());
	    String update2SumLogSql = "update t_fcs_schedule_log_entry set fendtime = ?," + "fquantity = ?,"
	                + "ffailsumquantity = ?, " + "fexecutedetails = ?, " + "fexecutestatus = ? "
	                + "where fid = ? and ftaskid = ? and fexecutestatus=?;";
        DB.execute(DBRoute.of("tmc"), update2SumLogSql, paramsList.toArray());
    }

    /**
     * 更新操作汇总日志
     * 
     * @param id          操作汇总日志Id
     * @param execstatus  执行状态
     * @param execEnddate 结束时间
     * @param errorMsg    执行详情
     */
    public static void updateOperSumLog(long id, String execstatus, Date execEnddate, String errorMsg) {
    	// Overwrites the end date, status and detail of one operation summary row and leaves the
    	// bill counts as they are. There is no status guard, so a later call replaces an earlier
    	// result.
    	List<Object> paramsLst = new ArrayList<>(3);
        paramsLst.add(execEnddate);
        paramsLst.add(execstatus);
        paramsLst.add(errorMsg);
        paramsLst.add(id);
        String updateOperSumLogExecResultSql = "update t_fcs_scheduleopersum_log set fexecenddate = ?,"
            + "fexecstatus = ?," + "fexecdetail = ? "
            + "where fid = ?;";
        DB.execute(DBRoute.of("tmc"), updateOperSumLogExecResultSql, paramsLst.toArray());
    }
    
    /**
     * Closes every entry row of summary log id that is still PROCESSING, whatever its task id.
     * Rows already finished keep their status and end time.
     */
    public static void updateExecSumLog(long id, String status, Date nowDate, String errMsg) {
    	List<Object> paramsLst = new ArrayList<>(4);
    	paramsLst.add(nowDate);
    	paramsLst.add(status);
    	paramsLst.add(errMsg);
    	paramsLst.add(id);
    	paramsLst.add(ScheduleExecuteStatus.PROCESSING.getStatus());
        String updateSumLogSql = "update t_fcs_schedule_log_entry set fendtime = ? ," + "fexecutestatus = ?, "
                + "fexecutedetails = ? where fid = ? and fexecutestatus=?;";

        DB.execute(DBRoute.of("tmc"), updateSumLogSql
                , paramsLst.toArray()); 
    }

    /**
     * Checks for an exact key in the entity's field map, so a name that does not match exactly is
     * treated as absent.
     */
    public static  boolean containsProperty(MainEntityType type, String key) {
        return type.getAllFields().containsKey(key);
    }

    /**
     * Writes the header result column of a scheme summary log directly and leaves its entry rows
     * unchanged.
     */
    public static void updateExecLogResult(long id, String result) {
    	List<Object> paramsLst = new ArrayList<>(4);
    	paramsLst.add(result);
    	paramsLst.add(id);
        String updateSql = "update t_fcs_schedule_log set fresult = ? where fid = ?;";

        DB.execute(DBRoute.of("tmc"), updateSql, paramsLst.toArray());
    }
}
