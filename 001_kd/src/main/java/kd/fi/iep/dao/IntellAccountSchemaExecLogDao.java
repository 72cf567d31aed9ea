/*
 * Records the progress and outcome of intelligent accounting scheme runs in three tables: a
 * per-run summary, a per-operation summary and per-document detail logs. A run starts with
 * insertExceSumLog, each operation adds a row through insertOperSumLog, and batchInsertExceLog
 * writes detail rows that point back to that operation row through the operation log id. The
 * update methods then add to the running counts and set an end date, a status and a description
 * text. Status "1" means running, "3" means failed and "4" means stopped.
 * updateAllProcessingSchemaFail marks runs left at "1" as failed.
 */
package kd.fi.iep.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;

/**
 * 方案、操作执行结果数据处理 Dao
 */
public class IntellAccountSchemaExecLogDao {
	/**
	 * Shared by both batchInsertExceLog overloads to log empty input and save failures.
	 */
	private static final Log logger = LogFactory.getLog("IntellAccountSchemaExecLogDao"); // $NON-NLS-1$

	/**
	 * 方案执行信息统计表-更新执行结果
	 */
	private final static String updateSumLogSql = "update t_gl_intellschemasumlog set fexecenddate = ?,fquantity = fquantity + ?, fexecstatus = (case fexecstatus when  '3' then '3' else ? end),fexecutedetails = ?  where fid = ?;"; // $NON-NLS-1$
	/**
	 * Unlike updateSumLogSql, this overwrites the status unconditionally and also adds to the
	 * failure total, so it can move a row out of status '3'.
	 */
	private final static String update2SumLogSql = "update t_gl_intellschemasumlog set fexecenddate = ?,fquantity = fquantity + ?,ffailsumquantity = ffailsumquantity + ?,fexecutedetails = ?, fexecstatus = ? where fid = ?;"; // $NON-NLS-1$
	/**
	 * Resets the carried-over failure total of a single summary row, chosen by
	 * selectIntelSchemaSumLog2.
	 */
	private final static String updateIntelSchemaSumLog2 = "update t_gl_intellschemasumlog set ffailsumquantity = 0 where fid = ?;"; // $NON-NLS-1$
	/**
	 * Picks the newest summary row of a scheme by start date while skipping the given id, which is
	 * normally the run now in progress.
	 */
	private final static String selectIntelSchemaSumLog2 = "select top 1 fid from t_gl_intellschemasumlog where fintelschemaid = ? and fid not in (?) order by fexecstartdate desc;"; // $NON-NLS-1$
	/**
	 * 操作执行信息统计表-更新执行结果
	 */
	private final static String updateOperSumLogExecResultSql = "update t_gl_intellopersumlog set fexecenddate = ?,fexecstatus = (case fexecstatus when '3' then '3' else ? end) ,fexecdetail = ? where fid = ?;"; // $NON-NLS-1$
	/**
	 * Adds the success and failure counts but replaces the document count, and sets the status
	 * even if it is already '3'.
	 */
	private final static String update2OperSumLogExecResultSql = "update t_gl_intellopersumlog set fexecenddate = ?,fexecstatus = ? ,fexecdetail = ?, fsuccessbillqty = fsuccessbillqty + ?, ffailbillqty = ffailbillqty + ?, fbillqty = ? where fid = ?;"; // $NON-NLS-1$
	/**
	 * Moves a count from failed to succeeded: success grows by the count, and failure shrinks by
	 * it with a floor of zero. For example, failures 5 and count 3 leave 2; failures 2 and count 3
	 * leave 0.
	 */
	private final static String update2OperSumLogHistorySql = "update t_gl_intellopersumlog set fsuccessbillqty = fsuccessbillqty + ?, ffailbillqty = (case when ffailbillqty > ? then ffailbillqty - ? else 0 end) where fid = ?;"; // $NON-NLS-1$

	/**
	 * Adds zero to the quantity and, through the overloads, replaces the description with an empty
	 * string.
	 */
	public static void updateExecSumLog(long id, String execstatus, Date execEnddate) {
		updateExecSumLog(id, 0, execstatus, execEnddate);
	}

	/**
	 * Closes a run as stopped (status "4") using the totals gathered in the execution info. The
	 * fetched total is added to the quantity and the failed-key count is added to the failure
	 * total.
	 */
	public static void stopExecuteSchema(IntellSchemeExecInfo schemeExecInfo) {
		String		sumStatus			= "4";
		int     	successBillSumQty	= schemeExecInfo.getRecordTSC();
		int     	failBillSumQty		= schemeExecInfo.getRecordTFC();
		int     	billSumQty   		= schemeExecInfo.getRecordTC();
		int     	failSumPkIdSize     = schemeExecInfo.getRecordTFSC();
		String 		executeDetails      =null;
        IntellExceOperInfo    exceOperInfo  =schemeExecInfo.getExceOperInfo();
        // The automatic and manual branches use different wording. For any other execute type the
        // description stays null and is written as null.
        if(ExecuteType.AUTO == exceOperInfo.getExecuteType()){
			executeDetails = String.format(ResManager.loadKDString("该方案到达设置的【中止执行时间】，已中止执行。本次方案执行共获取【%1$s】条数据，成功【%2$s】条，错误【%3$s】条。", "IntellAccountSchemaExecLogDao_2", "bos-ext-fi", new Object[0]),billSumQty,successBillSumQty,failBillSumQty);
        }
        if(ExecuteType.MANUAL == exceOperInfo.getExecuteType()){ 
			executeDetails = String.format(ResManager.loadKDString("该方案已手动中止执行。本次方案执行共获取【%1$s】条数据，成功【%2$s】条，错误【%3$s】条。", "IntellAccountSchemaExecLogDao_3", "bos-ext-fi", new Object[0]),billSumQty,successBillSumQty,failBillSumQty);
        }
		update2ExecuteSumLog(exceOperInfo.getSumLogId(), billSumQty, sumStatus, new Date(), failSumPkIdSize, executeDetails);

	}
    /**
     * Builds the description from the counts and writes it, together with the quantity and failure
     * increments, through update2ExecuteSumLog.
     */
    public static void update2SchemaSumLog(long sumLogId, int quantity, String execStatus, Date date, int failSumPkIdSize, int successBillSumQty, int failBillSumQty, ExecuteType execType) {
		String executeDetails = null;
        //全部错误可能导致执行数据数量为0，此时以方案无可执行数据为执行描述；无错误为执行完成的时候必定quantity>0;方案主动中止另外处理
        if (quantity == 0) {
			executeDetails = ResManager.loadKDString("该方案不存在可执行数据。", "IntellAccountSchemaExecLogDao_7", "bos-ext-fi", new Object[0]);
        } else {
            // execStatus must be non-null here, because it is dereferenced whenever the quantity
            // is not zero.
            if (execStatus.equals("4")){
                if(execType == ExecuteType.AUTO ){
					executeDetails = String.format(ResManager.loadKDString("该方案到达设置的【中止执行时间】，已中止执行。本次方案执行共获取【%1$s】条数据，成功【%2$s】条，错误【%3$s】条。", "IntellAccountSchemaExecLogDao_2", "bos-ext-fi", new Object[0]),quantity,successBillSumQty,failBillSumQty);
                }else{
					executeDetails = String.format(ResManager.loadKDString("该方案已手动中止执行。本次方案执行共获取【%s】条数据，成功【%s】条，错误【%s】条。", "IntellAccountSchemaExecLogDao_3", "bos-ext-fi", new Object[0]),quantity,successBillSumQty,failBillSumQty);
                }
            }else
				executeDetails = String.format(ResManager.loadKDString("本次方案执行共获取【%s】条数据，成功【%s】条，错误【%s】条。", "IntellAccountSchemaExecLogDao_4", "bos-ext-fi", new Object[0]),quantity,successBillSumQty,failBillSumQty);
        }

        update2ExecuteSumLog(sumLogId, quantity, execStatus, date, failSumPkIdSize, executeDetails);

    }
	/**
	 * 将该方案最近一次的其他执行汇总的失败数量清零
	 */
	public static void updateIntelSchemaSumLog(long intelschemaId,long id) {
		// The order of these parameters matches selectIntelSchemaSumLog2: the scheme id first,
		// then the summary id to exclude.
		List<Object> paramsList = new ArrayList<>(2);
		paramsList.add(intelschemaId);
		paramsList.add(id);
		List<Object> latestfids = new ArrayList<>(1);
		DB.query(DBRoute.of("gl"), selectIntelSchemaSumLog2, paramsList.toArray(), rs -> {
			while (rs.next()) {
				latestfids.add(rs.getLong("fid"));
			}
			return null;
		});
		// If the scheme has no other summary row, nothing is reset.
		if (latestfids.size() > 0) {
			DB.execute(DBRoute.of("gl"), updateIntelSchemaSumLog2, new Object[] { latestfids.get(0) });
		}
	}
	/**
	 * 方案执行信息统计表-更新执行结果
	 */
	public static void updateExecSumLog(long id, Integer quantity, String execstatus, Date execEnddate) {
		// The empty string replaces any earlier description on the row.
		updateExecSumLog(id, quantity, execstatus, execEnddate, "");
	}

    /**
     * Parameters are bound in the order of the placeholders in updateSumLogSql. If the row is
     * already '3', the status stays '3', but the end date, quantity and description are still
     * updated.
     */
    public static void updateExecSumLog(long id, Integer quantity, String execstatus, Date execEnddate,
                                        String executedetails) {
        List<Object> paramsLst = new ArrayList<>(4);
        paramsLst.add(execEnddate);
        paramsLst.add(quantity);
        paramsLst.add(execstatus);
        paramsLst.add(executedetails);
        paramsLst.add(id);
        DB.execute(DBRoute.of("gl"), updateSumLogSql, paramsLst.toArray());
    }

    /**
     * Each array must hold, in order, the end date, the quantity to add, the status, the
     * description and the fid. An empty list skips the database call.
     */
    private static void updateExecSumLog(List<Object[]> params) {
        if (params.size() == 0) {
            return;
        }
        DB.executeBatch(DBRoute.of("gl"), updateSumLogSql, params);
    }

    /**
     * The failure count is added to ffailsumquantity rather than assigned, so repeated calls
     * accumulate.
     */
    public static void update2ExecuteSumLog(long id, Integer quantity, String execstatus, Date execEnddate,
                                            Integer failSumPkIdSize, String executeDetails) {
        List<Object> paramsList = new ArrayList<>(6);
        paramsList.add(execEnddate);
        paramsList.add(quantity);
        paramsList.add(failSumPkIdSize);
        paramsList.add(executeDetails);
        paramsList.add(execstatus);
        paramsList.add(id);
        DB.execute(DBRoute.of("gl"), update2SumLogSql, paramsList.toArray());
    }

	/**
	 * Values are read through toString, so any numeric type or numeric string works for the
	 * counts. schemasumlogid must already be a Long, or the cast fails.
	 */
	public static void uptateSchemaSumLog(Map<String, Object> processMap){
		int		billqty     			= Integer.parseInt(processMap.get("billqty") .toString());
		int 	successBillSumQty		= Integer.parseInt(processMap.get("successbillqty").toString());
		int 	failBillSumQty     		= Integer.parseInt(processMap.get("failbillqty").toString());
		// The quantity written is success plus failure, while the description shows billqty. For
		// example, billqty 10, success 6 and failure 2 add 8 to the quantity and report 10
		// fetched.
		int		count					= successBillSumQty + failBillSumQty;
		Long	id						= (Long) processMap.get("schemasumlogid");
		String 	executeDetails 			= String.format(ResManager.loadKDString("该方案已手动中止执行。本次方案执行共获取【%1$s】条数据，成功【%2$s】条，错误【%3$s】条。", "IntellAccountSchemaExecLogDao_5", "bos-ext-fi", new Object[0]),billqty,successBillSumQty,failBillSumQty);
		String	execStatus				= "4";
        // Adds zero to the failure total and marks the run as stopped.
        update2ExecuteSumLog(id, count, execStatus, new Date(), 0, executeDetails);

    }




	/**
	 * Creates a summary row in status "1" and returns its generated id. Callers pass this id to
	 * the later update methods.
	 */
	public static long insertExceSumLog(Long intelschemaId, Date execstartdate, String taskId, ExecuteType type) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_intelschemasumlog");
		String tableName = obj.getDataEntityType().getAlias();
		// The id is taken from the id generator of the entity's table alias before saving, so the
		// caller gets it even though the row is written through the ORM.
		long[] ids = DBServiceHelper.genLongIds(tableName, 1);
		long id = ids[0];
		obj.set("id", id); // $NON-NLS-1$
		obj.set("intelschemaId", intelschemaId);
		obj.set("execstartdate", execstartdate);
		obj.set("execstatus", "1"); // $NON-NLS-1$
		obj.set("taskid", taskId); // $NON-NLS-1$
		obj.set("type", type.getValue());
		obj.set("date", 0);
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(intelschemaId);
		List<Object> latestfids = new ArrayList<>(1);
		// 取该方案最近一次执行汇总的失败数量
		DB.query(DBRoute.of("fi"), "select top 1 ffailsumquantity from t_gl_intellschemasumlog where fintelschemaid = ? order by fexecstartdate desc;", paramList.toArray(), rs -> {
			while (rs.next()) {
				latestfids.add(rs.getInt("ffailsumquantity"));
			}
			return null;
		});
		// A scheme with no earlier run starts with a failure total of 0.
		obj.set("failsumquantity", latestfids.size() == 0 ? Integer.valueOf(0) : latestfids.get(0));
		// Saves in a separate new transaction. The save is marked for rollback and the error
		// rethrown on any failure, so the caller's transaction is not affected.
		try (TXHandle h = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { obj });
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
		// After the save commits, the end-date column of the new row is explicitly written as
		// null.
		DB.execute(DBRoute.of("fi"), " update t_gl_intellschemasumlog set fexecenddate = ? where fid = ?", new Object[] { null, id }); //$NON-NLS-1$
		return id;
	}

	/**
	 * 操作执行信息统计表-日志
	 */
	public static long insertOperSumLog(Long intelschemaId, Long schemasumlogid, Date execstartdate, IntellExceOperInfo src, Integer billQty,
			String execdetail) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_intellopersumlog");
		String tableName = obj.getDataEntityType().getAlias();
		long[] ids = DBServiceHelper.genLongIds(tableName, 1);
		long id = ids[0];
		obj.set("id", id); // $NON-NLS-1$
		obj.set("intelschemaid", intelschemaId);
		obj.set("bizapp", src.getAppId());
		obj.set("bussiness", src.getBussiness());
		obj.set("oper", src.getOper());
		obj.set("schemasumlogid", schemasumlogid);
		// A missing start date falls back to the current time.
		if (execstartdate == null) {
			execstartdate = new Date();
		}
		obj.set("execstartdate", execstartdate);
		obj.set("execstatus", "1"); // $NON-NLS-1$
		obj.set("billqty", billQty);
		obj.set("execdetail", execdetail);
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
	 * 操作执行信息统计表-更新执行结果
	 */
	public static void updateOperSumLog(long id, String execstatus, Date execEnddate, String errorMsg, int qty) {
		List<Object> paramsLst = new ArrayList<>(3);
		paramsLst.add(execEnddate);
		paramsLst.add(execstatus);
		paramsLst.add(errorMsg);
		paramsLst.add(id);
		DB.execute(DBRoute.of("gl"), updateOperSumLogExecResultSql, paramsLst.toArray());
	}

    private static void updateOperSumLog(List<Object[]> params) {
        if (params.size() == 0) {
            return;
        }
        DB.executeBatch(DBRoute.of("gl"), updateOperSumLogExecResultSql, params);
    }

    /**
     * Parameter order follows update2OperSumLogExecResultSql, with qty bound last before the id as
     * the new document count.
     */
    public static void update2OperSumLog(long id, String execstatus, Date execEnddate, String errorMsg, int qty,
                                         int successBillQty, int failBillQty) {
        List<Object> paramsList = new ArrayList<>(3);
        paramsList.add(execEnddate);
        paramsList.add(execstatus);
        paramsList.add(errorMsg);
        paramsList.add(successBillQty);
        paramsList.add(failBillQty);
        paramsList.add(qty);
        paramsList.add(id);
        DB.execute(DBRoute.of("gl"), update2OperSumLogExecResultSql, paramsList.toArray());
    }

    /**
     * The same count fills all three placeholders: it is added to successes, compared against
     * failures and subtracted from them.
     */
    public static void update2OperSumLogHistory(long id, int size) {
        List<Object> paramsList = new ArrayList<>(3);
        paramsList.add(size);
        paramsList.add(size);
        paramsList.add(size);
        paramsList.add(id);
        DB.execute(DBRoute.of("gl"), update2OperSumLogHistorySql, paramsList.toArray());
    }

    /**
     * Each array must hold the count three times followed by the fid.
     */
    public static void update2OperSumLogHistory(List<Object[]> params) {
        if (params.size() == 0) {
            return;
        }
        DB.executeBatch(DBRoute.of("gl"), update2OperSumLogHistorySql, params);
    }

	/**
	 * 判断具有某字段名
	 */
	public static boolean containsProperty(MainEntityType type, String key) {
		// Checks membership among all fields of the entity metadata.
		return type.getAllFields().containsKey(key);
	}

	/**
	 * 通过主键，批量保存执行结果日志，只保存执行成功的单据
	 */
	public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] sucessList, String status, String msg, String traceId) {
		// 执行成功列表为空时，不执行
		if (sucessList == null || sucessList.length == 0) {
			logger.info("智能核算后台事务日志，插入日志数据为空"); // $NON-NLS-1$
			return;
		}
		// 如果操作是删除，不保存执行日志
		if (isDeleteOpe(exceOperInfo)) {
			logger.info("智能核算后台事务日志，插入日志数据为空"); // $NON-NLS-1$
			return;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
		String numberProp = null;
		int numberType = 0;
		// numberType 1 means billno and 2 means number; 0 means neither field exists and no
		// document number is logged. The entity ai_buildreport is routed away from billno even
		// when it has that field.
		if (containsProperty(type, "billno") && !type.getName().equalsIgnoreCase("ai_buildreport")) { // $NON-NLS-1$
			numberProp = "billno";
			numberType = 1;
		} else if (containsProperty(type, "number")) {
			numberProp = "number";
			numberType = 2;
		}
		// Builds the select list, for example "id,org,billno" when the entity has a main
		// organisation field org and a billno field.
		StringBuilder sel = new StringBuilder("id");
		if (Objects.nonNull(type.getMainOrg())) {
			sel.append(","); //$NON-NLS-1$
			sel.append(type.getMainOrg());
		}
		if (Objects.nonNull(numberProp)) {
			sel.append(","); //$NON-NLS-1$
			sel.append(numberProp);
		}
		// Runs in its own new transaction, so a failed insert is rolled back and rethrown without
		// rolling back the caller's work.
		try (TXHandle h = TX.requiresNew()) {
			try {
				DynamicObjectCollection coll = QueryServiceHelper.query(exceOperInfo.getBussiness(), sel.toString(),
						new QFilter("id", "in", sucessList).toArray());

				DynamicObject[] exeLogArray = new DynamicObject[coll.size()];
				for (int i = 0; i < coll.size(); i++) {
					DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("gl_intellexecdetaillog");
					createExeLog(exceOperInfo, execstartdate, logObj, coll.get(i), status, exceOperInfo.getOperLogId(), numberType, msg, type.getMainOrg(), traceId);
					exeLogArray[i] = logObj;
				}
				if (exeLogArray.length == 0) {
					return;
				}
				SaveServiceHelper.save(exeLogArray);
			} catch (Throwable e) {
				h.markRollback();
				logger.error("智能核算后台事务日志，执行成功的单据，插入日志数据发生报错:" + e); // $NON-NLS-1$
				throw e;
			}
		}
	}

	/**
	 * 通过实体，批量保存执行结果日志，只保存执行失败的单据
	 */
	public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] srcbillObjs, String status,
			Map<Object, String> pkErrorMap, String traceId) {
		// 单据列表为空时，不执行
		if (srcbillObjs == null || srcbillObjs.length <= 0) {
			return;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
		String numberProp = null;
		int numberType = 0;
		if (containsProperty(type, "billno")) {
			numberProp = "billno";
			numberType = 1;
		} else if (containsProperty(type, "number")) {
			numberProp = "number";
			numberType = 2;
		}
		StringBuilder sel = new StringBuilder("id");
		if (Objects.nonNull(type.getMainOrg())) {
			sel.append(","); //$NON-NLS-1$
			sel.append(type.getMainOrg());
		}
		if (Objects.nonNull(numberProp)) {
			sel.append(","); //$NON-NLS-1$
			sel.append(numberProp);
		}
		try (TXHandle h = TX.requiresNew()) {
			try {
				DynamicObjectCollection coll = QueryServiceHelper.query(exceOperInfo.getBussiness(), sel.toString(),
						new QFilter("id", "in", srcbillObjs).toArray());
				DynamicObject[] exeLogArray = new DynamicObject[coll.size()];
				for (int i = 0; i < coll.size(); i++) {
					DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("gl_intellexecdetaillog");
					createExeLog(exceOperInfo, execstartdate, logObj, coll.get(i), status, exceOperInfo.getOperLogId(), numberType,
							pkErrorMap.get(coll.get(i).get("id")), type.getMainOrg(), traceId);
					exeLogArray[i] = logObj;
				}
				if (exeLogArray.length == 0) {
					return;
				}
				SaveServiceHelper.save(exeLogArray);
			} catch (Throwable e) {
				h.markRollback();
				logger.error("智能核算后台事务日志，执行失败的单据，插入日志数据发生报错:" + e); // $NON-NLS-1$
				throw e;
			}
		}
	}

	/**
	 * 创建执行结果日志
	 * 
	 * @param numberType
	 *            实体编号类型，1为单据编号，2为编码
	 */
	public static void createExeLog(IntellExceOperInfo exceOperInfo, Date execstartdate, DynamicObject logObj, DynamicObject srcbillObj,
			String status, long operlogId, int numberType, String msg, final String mainOrg, String traceId) {
		logObj.set("intelschemaid_id", exceOperInfo.getSchemaId());
		logObj.set("bizapp_id", exceOperInfo.getAppId());
		logObj.set("bussiness", exceOperInfo.getBussiness());
		logObj.set("oper", exceOperInfo.getOper());
		logObj.set("opersumlogid", operlogId);
		logObj.set("creator_id", exceOperInfo.getCreatorId());
		logObj.set("execstatus", status);
		logObj.set("execnumber", 0);
		// Messages over 500 characters are cut to their first 500 and prefixed with the trace id.
		// An 800-character message becomes "TraceId:<id>  " plus 500 characters plus "...", so the
		// stored text can still exceed 500 characters.
		if (null != msg && msg.length() > 500) {
			msg = String.format("TraceId:%s  %s...", traceId, msg.substring(0, 500)); //$NON-NLS-1$
		}
		logObj.set("execdetail", msg);
		// With a null source document, the organisation, number and source id stay unset.
		if (srcbillObj != null) {
			if (StringUtils.isNotBlank(mainOrg)) {
				logObj.set("sourceorgid", srcbillObj.get(mainOrg));
			}
			if (numberType == 1) {
				logObj.set("srcbillnumber", srcbillObj.get("billno"));
			} else if (numberType == 2) {
				logObj.set("srcbillnumber", srcbillObj.get("number"));
			}
			logObj.set("srcbillid", srcbillObj.getLong("id"));
		}
		if (execstartdate == null) {
			execstartdate = new Date();
		}
		// Both timestamps get the same value, which is the run start or the current time.
		logObj.set("createtime", execstartdate);
		logObj.set("lastexectime", execstartdate);
	}

	/**
	 * 将方案下执行中的方案执行汇总（当前汇总除外）和操作执行汇总置为执行失败，同时记录详细信息
	 * @param intelschemaId
	 *            方案id
	 * @param sumLogId
	 *            汇总id
	 */

	public static void updateAllProcessingSchemaFail(Long intelschemaId, Long sumLogId){
		// Single-scheme form of the list overload.
		updateAllProcessingSchemaFail(Collections.singletonList(intelschemaId), sumLogId);
	}

	/**
	 * Both queries below share the scheme and "running" filters, but only the run summaries
	 * exclude sumLogId. Operation summaries of the current run that are still at "1" are therefore
	 * also marked failed.
	 */
	public static void updateAllProcessingSchemaFail(List<Long> intelschemaIds, Long sumLogId){
		Date nowDate							= new Date();
		QFilter schemaIdFilter					= new QFilter("intelschemaid", "in", intelschemaIds);
		QFilter execstatusFilter				= new QFilter("execstatus", "=", "1");//$NON-NLS-1$
		QFilter sumLogIdFilter					= new QFilter("id", "!=", sumLogId);
		String errMsg							= ResManager.loadKDString("超时自动退出", "IntellAccountingExecPlan_0", "fi-iep-formplugin", new Object[0]);//$NON-NLS-1$
		DynamicObjectCollection isExistProcessingData 		= QueryServiceHelper.query("gl_intelschemasumlog", "id,quantity", new QFilter[] {execstatusFilter, schemaIdFilter, sumLogIdFilter});//$NON-NLS-1$
		if(isExistProcessingData != null){
			List<Object[]> params = new ArrayList<>(isExistProcessingData.size());
			for(DynamicObject singleDb : isExistProcessingData){
				// The array follows the updateSumLogSql order: the quantity increment is 0 and the
				// status is '3', with the timeout message as the description.
				params.add(new Object[]{nowDate, 0,"3", errMsg, singleDb.getLong("id")});
			}
			updateExecSumLog(params);
		}
		DynamicObjectCollection isExistProcessingOperData 	= QueryServiceHelper.query("gl_intellopersumlog", "id,billqty", new QFilter[] {execstatusFilter, schemaIdFilter});		//$NON-NLS-1$
		if(isExistProcessingOperData != null){
			List<Object[]> params = new ArrayList<>(isExistProcessingOperData.size());
			for(DynamicObject singleDb : isExistProcessingOperData){
				long operLogId = singleDb.getLong("id");
				// The array follows the updateOperSumLogExecResultSql order: end date, status,
				// message and fid.
				params.add(new Object[] { nowDate, "3", errMsg, operLogId });
			}
			updateOperSumLog(params);
		}
	}

	/**
	 * Looks up the operations defined on the business entity and takes the first one whose key
	 * equals the configured operation. It returns true only if that operation's type is "delete",
	 * and false if no operation matches.
	 */
	private static boolean isDeleteOpe(IntellExceOperInfo operInfo) {
		String bussiness = operInfo.getBussiness();
		String operationName = operInfo.getOper();
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness);
		for (Map<String, Object> each : ops) {
			String operationkey = String.valueOf(each.get("key"));
			String type = String.valueOf(each.get("type"));
			if (Objects.nonNull(operationkey) && operationkey.equals(operationName)) {
				return "delete".equals(type);
			}
		}
		return false;
	}
}
