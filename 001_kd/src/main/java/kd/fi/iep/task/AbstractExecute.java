/*
 * Runs one business operation of an intelligent accounting scheme over bills and records every
 * outcome. execute() first writes an operation summary log and caches progress, then lets the
 * subclass doExecute, then stores the executed count and final status. startExecOperation feeds
 * bill ids, one at a time or all together, into exceOperAndExceLog, which calls the subclass
 * invokeOperation and reconciles success and failure ids against the failure detail log and the
 * shared execution info held by ctx. The removeFailBillId overloads apply the retry strategy to
 * earlier failures and record those ids on the operation info, which later updates read.
 */
package kd.fi.iep.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDaoNew;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.FailRetryStrategy;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.util.DateUtil;
import kd.fi.iep.util.IntellExecuteUtil;
import kd.fi.iep.util.LogORMHelper;
import kd.fi.iep.util.ThrowableHelper;

/**
 * 执行对象的抽象类,通用执行操作操作,如单据操作执行记录读取等
 */
public abstract class AbstractExecute implements IExceutor, IExecuteLog{
	protected final static Log logger = LogFactory.getLog(AbstractExecute.class.getName());

	protected IntellExecuteContext ctx;
	protected String traceId;

	/**
	 * Chunk size for the IN queries in removeFailBillId, so no single query carries more than 2000
	 * bill ids.
	 */
	protected final static int BATCH_SIZE = 2000;
	/**
	 * Hours to wait before retrying a failed bill, keyed by its logged execnumber: 0 waits 1 hour,
	 * 1 waits 5, 2 waits 12.
	 */
	private final static Map<Integer, Integer> execNumberToHour = new HashMap<Integer, Integer>(3) {
		private static final long serialVersionUID = -1765539830514347862L;
		{
			put(0, 1);
			put(1, 5);
			put(2, 12);
		}
	};

	/**
	 * traceId is read once here and attached to every failure log row this executor inserts.
	 */
	public AbstractExecute(IntellExecuteContext ctx) {
		this.ctx = ctx;
		this.traceId = ctx.getTraceId();
	}

	@Override
	public void execute() {
		execOperStarLog();
		doExecute();
		execOperEndLog();
	}

	protected abstract void doExecute();

	@Override
	public void execOperStarLog() {
		// 将方案执行说明放入缓存
		IntellSchemeExecInfo schemeExecInfo = ctx.getSchemeExecInfo();
		// The in-progress flag is set before the cache write, so readers of the cache see the
		// operation as running.
		schemeExecInfo.setProgress(true);

		IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();

		// The operation name is stored on the operation info so the end log can reuse it for the
		// completion row.
		String operName = FormDesignDao.getOperationNameWithVoucher(exceOperInfo.getBussiness(),
				exceOperInfo.getOper());

		exceOperInfo.setOperName(operName);
		// 写入执行操作记录
		long operSumLogId = IntellAccountSchemaExecLogDao.insertOperSumLog(exceOperInfo.getSchemaId(),
				ctx.getSumLogId(), ctx.getExecstartdate(), exceOperInfo, 0, "");

		// This id is the row updated by execOperEndLog and is excluded by the DataSet overload of
		// removeFailBillId.
		exceOperInfo.setOperLogId(operSumLogId);
		IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);
	}

	@Override
	public void execOperEndLog() {
		IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();

		IntellSchemeExecInfo schemeExecInfo = ctx.getSchemeExecInfo();
		// The operation state is cached before the completion row is inserted into the database.
		schemeExecInfo.setOperTCC();
		// 缓存操作执行完成状态
		IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);
		// 存储执行笔数
		String sql = "insert into t_iep_todaycompentry (fentryid,fid,fintelschemaid,fbusiness,fbusinessname,fopernumber,fopername,fexeccount,fexeccomptime) values (?,?,?,?,?,?,?,?,?);";
		// The nine values follow the column list in order; fid and fintelschemaid both receive the
		// scheme id.
		List<Object> paramsList = new ArrayList<Object>(3);
		paramsList.add(DB.genLongId("t_iep_todaycompentry"));
		paramsList.add(exceOperInfo.getSchemaId());
		paramsList.add(exceOperInfo.getSchemaId());
		paramsList.add(exceOperInfo.getBussiness());
		paramsList.add(FormDesignDao.getFormName(exceOperInfo.getBussiness()));
		paramsList.add(exceOperInfo.getOper());
		paramsList.add(exceOperInfo.getOperName());
		paramsList.add(exceOperInfo.getOperRTC());
		paramsList.add(new Date());

		DB.execute(DBRoute.of("gl"), sql, paramsList.toArray());

		// Status is FINISH when getOperRTC() is 0, otherwise the status already held on the
		// operation info; the three counters are stored with it.
		IntellAccountSchemaExecLogDao.update2OperSumLog(exceOperInfo.getOperLogId(),
				exceOperInfo.getOperRTC() == 0 ? ExecuteStatus.FINISH.getStatus()
						: exceOperInfo.getExecuteStatus().getStatus(),
				new Date(), exceOperInfo.getExecDetails(), exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC(),
				exceOperInfo.getOperRTFC());
	}

	/**
	 * 获取执行数据过滤条件
	 * 
	 * @return 执行数据过滤条件
	 */
	protected List<QFilter> getExceDataCollectionFilter() {
		// Combines the scheme's own data filter with a main-org IN filter over the target list;
		// each part is optional, so the result can be empty.
		IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
		MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());

		List<QFilter> dataFilter = new ArrayList<QFilter>(16);
		QFilter datafilter = exceOperInfo.getDatafilter();
		if (datafilter != null) {
			dataFilter.add(datafilter);
		}

		String mainOrgField = type.getMainOrg();
		if (StringUtils.isNotEmpty(mainOrgField) && !ctx.getTargetInfoList().isEmpty()) {
			dataFilter.add(new QFilter(mainOrgField, "in", ctx.getTargetInfoList()));
		}

		return dataFilter;
	}

	/**
	 * 开始操作方案数据,分为智能执行记录日志和执行操作业务调用
	 *
	 * @param intelschemaId 方案id
	 * @param count         循环次数
	 * @param execstartdate 执行开始时间
	 * @param exceOperInfo  执行操作方案信息
	 * @param errorMessage  错误信息
	 * @param processObj    单据id
	 * @return 执行结果
	 */
	public ExecuteStatus startExecOperation(long intelschemaId, int count, Date execstartdate,
			IntellExceOperInfo exceOperInfo, StringBuffer errorMessage, List<Long> processObj) {
		// Example in single mode with ids [1,2,3] where 2 fails and 3 succeeds: the result stays
		// FAIL, because a later FINISH never overwrites it. A STOP ends the loop at once.
		try {
			ExecuteStatus curOperstatus;
			ExecuteStatus batchOperstatus = ExecuteStatus.FINISH;
			// 逐个单据依次执行
			if (exceOperInfo.isSingle()) {
				for (Long billId : processObj) {
					curOperstatus = exceOperAndExceLog(intelschemaId, execstartdate, count, new Object[] { billId });
					if (ExecuteStatus.FAIL.equals(curOperstatus)) {
						batchOperstatus = curOperstatus;
					}
					if (ExecuteStatus.STOP.equals(curOperstatus)) {
						batchOperstatus = curOperstatus;
						break;
					}
				}
			} else {// 全部单据同一次执行
				// All ids go to the operation in a single call, so one stop check and one result
				// cover the whole batch.
				batchOperstatus = exceOperAndExceLog(intelschemaId, execstartdate, count, processObj.toArray());
			}

			return batchOperstatus;

		} catch (Exception e) {
			// Exceptions, including those rethrown by exceOperAndExceLog, are appended to
			// errorMessage with a trailing ';' and reported as FAIL.
			errorMessage.append(ThrowableHelper.toString(e)).append(';');
			logger.error("intelschemaId:" + intelschemaId + "执行单据操作发生错误:", e);
			return ExecuteStatus.FAIL;
		}
	}

	/**
	 * 智能执行记录日志和执行操作业务调用
	 * 
	 * @param intelschemaId 方案id
	 * @param execstartdate 执行开始时间
	 * @param count         循环次数
	 * @param objs          单据id
	 * @return 执行结果
	 */
	private ExecuteStatus exceOperAndExceLog(Long intelschemaId, Date execstartdate, int count, Object[] objs) {
		IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
		// 方案执行已被终止时直接返回
		if (IntellExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
			return ExecuteStatus.STOP;
		}

		OperationResult rtn = null;
		try {
			// 执行具体操作业务调用
			OperateOption option = OperateOption.create();
			// 记录操作的关联方案id
			option.setVariableValue("gl_intellexecschema", intelschemaId.toString());
			// 记录方案执行任务id
			option.setVariableValue("taskid", ctx.getTaskId());
			JSONObject params = exceOperInfo.getParams();
			if (params != null) {
				for (String key : params.keySet()) {
					final Object value = params.get(key);
					option.setVariableValue(key, value == null ? "" : value.toString());
				}
			}
			logger.info(String.format("进行单据操作调用，intelschemaId：%d bill:%s  oper:%s curbatch:%s", intelschemaId,
					exceOperInfo.getBussiness(), exceOperInfo.getOper(), objs.length));
			long startTime = System.currentTimeMillis();

			rtn = invokeOperation(objs, option);
			long endTime = System.currentTimeMillis();
			// Elapsed wall-clock milliseconds of the invokeOperation call only.
			Long seconds = (endTime - startTime);
			logger.info(String.format("单据操作调用耗时：%dms，intelschemaId：%d", seconds, intelschemaId));
		} catch (Exception e) {
			logger.error("智能核算单据操作调用报错：" + ThrowableHelper.toString(e));
			// 将本批所有单据记为执行异常后重新抛出
			IntellAccountSchemaExecLogDaoNew.batchInsertExceLog(exceOperInfo, count == 0 ? execstartdate : null, objs,
					"3", e.getMessage(), traceId);
			batchUpdateCache(0, objs.length, objs.length);
			throw e;
		}

		// Per-bill messages gathered from the operation result, keyed by primary key.
		Map<Object, String> errorMap = new HashMap<>();
		// 单据明细信息
		billPKErrorMapping(errorMap, rtn.getAllErrorOrValidateInfo());
		if (!errorMap.isEmpty()) {
			logger.info("智能方案调用明细记录日志处理: intelschemaId：{}，errorMap：{}", intelschemaId, errorMap);
		}
		List<Object> successPkIds = rtn.getSuccessPkIds();
		List<Object> errorObjs = new ArrayList<>(errorMap.size());
		Set<String> successPkIdStr = successPkIds.stream().map(String::valueOf).collect(Collectors.toSet());
		Set<String> errorObjsStr = errorObjs.stream().map(String::valueOf).collect(Collectors.toSet());
		// 给没有错误信息的单据补充信息
		for (Object objId : objs) {
			if (Objects.nonNull(objId)) {
				String objIdStr = String.valueOf(objId);
				if (successPkIdStr.contains(objIdStr)) {
					continue;
				}
				if (errorObjsStr.contains(objIdStr)) {
					continue;
				}
				errorObjs.add(objId);
				String errorId = errorMap.get(objId);
				if (StringUtils.isNull(errorId)) {
					// The id is parsed as a Long here, so this path needs numeric ids.
					errorMap.put(Long.valueOf(objId.toString()), rtn.getMessage());
				}
			}
		}

		int successPkIdSize = successPkIds.size();
		int failPkIdSize = errorObjs.size();
		int failPkIdSizeSum = 0;
		// 已失败过的单据更新执行次数，其余失败单据新增执行记录
		if (!errorObjs.isEmpty()) {
			// 需要增加执行次数的单据id
			Set<Object> failSrcBillIds = new HashSet<>(exceOperInfo.getFailSrcBillIds());

			failSrcBillIds.retainAll(errorObjs);
			if (failSrcBillIds.size() > 0) {
				DynamicObjectCollection failSrcBillInfos = IntellAccountSchemaExecLogDaoNew
						.queryExceLog(
								"id,execnumber,lastexectime", new QFilter[] {
										new QFilter("srcbillid", "in", failSrcBillIds),
										new QFilter("bussiness", "=", exceOperInfo.getBussiness()),
										new QFilter("oper", "=", exceOperInfo.getOper()) },
								failSrcBillIds.size() * 100, 0);

				for (DynamicObject failSrcBillInfo : failSrcBillInfos) {

					// Existing rows are counted up instead of duplicated, which moves the retry
					// schedule in execNumberToHour to its next step.
					failSrcBillInfo.set("execnumber", failSrcBillInfo.getInt("execnumber") + 1);
					failSrcBillInfo.set("lastexectime", new Date());
				}
				IntellAccountSchemaExecLogDaoNew.updateExceLog(failSrcBillInfos);
			}

			// 排除已有执行记录的单据
			errorObjs.removeAll(failSrcBillIds);
			// 为新失败的单据插入执行记录
			IntellAccountSchemaExecLogDaoNew.batchInsertExceLog(exceOperInfo, count == 0 ? execstartdate : null,
					errorObjs.toArray(new Object[0]), "3", errorMap, traceId);

			// 累计新增的失败记录数
			failPkIdSizeSum = failPkIdSizeSum + errorObjs.size();
		}
		if (successPkIds.size() > 0) {
			// 执行成功的单据删除失败执行记录
			failPkIdSizeSum = failPkIdSizeSum - IntellAccountSchemaExecLogDaoNew.deleteExecLog(new QFilter[] {
					new QFilter("srcbillid", "in", successPkIds.toArray()),
					new QFilter("bussiness", "=", exceOperInfo.getBussiness()),
					new QFilter("oper", "=", exceOperInfo.getOper()) });
		}
		batchUpdateCache(successPkIdSize, failPkIdSize, failPkIdSizeSum);
		// One failed bill in the batch makes the whole batch FAIL.
		return failPkIdSize == 0 ? ExecuteStatus.FINISH : ExecuteStatus.FAIL;
	}

	/**
	 * Synchronized so the append and the cache write from parallel batches do not interleave on
	 * the shared execution info.
	 */
	private synchronized void batchUpdateCache(int successPkIdSize, int failPkIdSize, int failPkIdSizeSum) {
		IntellSchemeExecInfo execInfo = ctx.getSchemeExecInfo();
		execInfo.appendExecRecord(successPkIdSize, failPkIdSize, failPkIdSizeSum);
		batchUpdateCache();
	}

	private void batchUpdateCache() {
		IntellSchemeExecInfo.execInfoWriteCache(ctx.getSchemeExecInfo());
	}

	/**
	 * 单据详细错误信息
	 *
	 * @param pkErrorMap     错误信息
	 * @param errorOrInfoLis 错误或者信息
	 */
	private void billPKErrorMapping(Map<Object, String> pkErrorMap, List<IOperateInfo> errorOrInfoLis) {
		// Messages with no pk are grouped under "0"; several messages for one pk are joined, e.g.
		// "a" then "b" becomes "a;b".
		for (IOperateInfo ori : errorOrInfoLis) {
			Object pk = Optional.ofNullable(ori.getPkValue()).orElse("0");
			String error = ori.getMessage();
			String value = pkErrorMap.get(pk);
			if (value != null) {
				String newError = value + ";" + error;
				pkErrorMap.put(pk, newError);
			} else {
				pkErrorMap.put(pk, error);
			}
		}
	}

	/**
	 * 不同的执行器，有不同的执行方法，保留抽象方法去实现
	 *
	 * @param curBatch 操作数组
	 * @param option   操作参数
	 * @return 执行结果
	 */
	protected abstract OperationResult invokeOperation(Object[] curBatch, OperateOption option);

	/**
	 * 移除失败的单据id，遵循失败执行规则，分批查询
	 *
	 * @param awareIds     待执行单据id
	 * @param billIds      单据id
	 * @param business     业务
	 * @param operInfo     操作信息
	 * @return 是否存在失败单据
	 */
	protected static boolean removeFailBillId(Set<Long> awareIds, Set<Long> billIds, String business,
			IntellExceOperInfo operInfo) {
		// Removes from awareIds the bills that must not run now. The base time is the later of
		// lastexectime and createtime. IGNORE always skips; TRYAGAIN skips once execnumber is 1;
		// TRYAGAINTHREE skips once it exceeds 2; otherwise the bill is skipped until the waiting
		// hours pass. Returns true when any log row was found.
		AtomicBoolean isExistFailBill = new AtomicBoolean(false);
		List<Long> filterId = new ArrayList<>(billIds);
		Set<Object> failSrcbillIds = new HashSet<>(16);
		// Example: 4500 ids give 3 chunks, covering 0-2000, 2000-4000 and 4000-4500.
		int batchCount = (int) Math.ceil(filterId.size() * 1.0 / BATCH_SIZE);
		for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
			int formIndex = batchIndex * BATCH_SIZE;
			int toIndex = Math.min(BATCH_SIZE * (batchIndex + 1), filterId.size());
			List<Long> curBatch = filterId.subList(formIndex, toIndex);
			SqlBuilder sb = new SqlBuilder();
			QFilter bussinessFilter = new QFilter("bussiness", "=", business);
			QFilter operFilter = new QFilter("oper", "=", operInfo.getOper());
			QFilter srcbillidFilter = new QFilter("srcbillid", "in", new ArrayList<>(curBatch));
			// 先区分通过id排除
			DynamicObjectCollection rsColl = LogORMHelper.query("iep_intellexecdetaillog",
					"id,srcbillid,execnumber,createtime,lastexectime,opdate,opersumlogid",
					new QFilter[] { bussinessFilter, operFilter, srcbillidFilter }, curBatch.size() * 100, 0);

			for (DynamicObject rs : rsColl) {
				long fsrcbillid = rs.getLong("srcbillid");

				failSrcbillIds.add(fsrcbillid);
				Date date = rs.getDate("lastexectime");
				// Example: TRYAGAINTHREE, execnumber 1, last failure at 10:00; the bill is skipped
				// until 15:00 and runs at 15:00 or later.
				if (Objects.isNull(date) || date.compareTo(rs.getDate("createtime")) < 0) {
					date = rs.getDate("createtime");
				}
				switch (operInfo.getFailRetryStrategy()) {
				case IGNORE:
					awareIds.remove(fsrcbillid);
					break;
				case TRYAGAIN:
				case TRYAGAINTHREE:
					int fexecnumber = rs.getInt("execnumber");
					if (operInfo.getFailRetryStrategy().equals(FailRetryStrategy.TRYAGAIN) && fexecnumber == 1) {
						awareIds.remove(fsrcbillid);
						break;
					}
					if (operInfo.getFailRetryStrategy().equals(FailRetryStrategy.TRYAGAINTHREE) && fexecnumber > 2) {
						awareIds.remove(fsrcbillid);
						break;
					}
					int hour = execNumberToHour.get(fexecnumber);
					if (new Date().compareTo(DateUtil.addHourByDate(date, hour)) < 0) {
						awareIds.remove(fsrcbillid);
					}

					break;
				default:
					break;
				}
				if (!isExistFailBill.get()) {
					isExistFailBill.compareAndSet(false, true);
				}
			}
			// The set grows across chunks and is passed each time, so the operation info receives
			// every failed id found so far.
			operInfo.addFilSrcBillId(failSrcbillIds);
		}
		return isExistFailBill.get();
	}

	/**
	 * 移除失败的单据id，遵循失败执行规则
	 *
	 * @param operInfo        操作信息
	 * @param isExistFailBill 是否存在失败单据
	 * @return 需要排除的单据id
	 */
	protected static DataSet removeFailBillId(IntellExceOperInfo operInfo, AtomicBoolean isExistFailBill) {
		// Instead of editing a set, returns a one-column DataSet of srcbillid values to exclude.
		// Logs from the current scheme run and the current operation log are left out, so only
		// earlier failures of this scheme count; at most 1000000 rows are read. The caller's flag
		// turns true once any row is seen.
		QFilter intelschemaidFilter = new QFilter("intelschemaid", "=", operInfo.getSchemaId());
		QFilter schemasumlogidFilter = new QFilter("schemasumlogid", "!=", operInfo.getSumLogId());
		QFilter opersumlogidFilter = new QFilter("opersumlogid", "!=", operInfo.getOperLogId());
		QFilter bussinessFilter = new QFilter("bussiness", "=", operInfo.getBussiness());
		QFilter operFilter = new QFilter("oper", "=", operInfo.getOper());
		DataSet rsColl = LogORMHelper.queryDataSet("iep_intellexecdetaillog",
				"id,srcbillid,execnumber,createtime,lastexectime,opdate,opersumlogid",
				new QFilter[] { intelschemaidFilter, schemasumlogidFilter, opersumlogidFilter, bussinessFilter,
						operFilter },
				1000000, 0);

		Set<Object> failSrcbillIds = new HashSet<>(16);
		// 先区分通过id排除
		Algo algo = Algo.create("kd.fi.iep.task.AbstractExecute");
		Field[] fields = { new Field("srcbillid", DataType.LongType) };
		DataSetBuilder builder = algo.createDataSetBuilder(new RowMeta(fields));
		while (rsColl.hasNext()) {
			Row rs = rsColl.next();

			long fsrcbillid = rs.getLong("srcbillid");

			failSrcbillIds.add(fsrcbillid);
			Date date = rs.getDate("lastexectime");
			if (Objects.isNull(date) || date.compareTo(rs.getDate("createtime")) < 0) {
				date = rs.getDate("createtime");
			}
			switch (operInfo.getFailRetryStrategy()) {
			case IGNORE:
				// Each appended row is one bill id to exclude, under the same strategy rules as
				// the Set overload.
				builder.append(new Object[] { fsrcbillid });
				break;
			case TRYAGAIN:
			case TRYAGAINTHREE:
				int fexecnumber = rs.getInteger("execnumber");
				if (operInfo.getFailRetryStrategy().equals(FailRetryStrategy.TRYAGAIN) && fexecnumber == 1) {
					builder.append(new Object[] { fsrcbillid });
					break;
				}
				if (operInfo.getFailRetryStrategy().equals(FailRetryStrategy.TRYAGAINTHREE) && fexecnumber > 2) {
					builder.append(new Object[] { fsrcbillid });
					break;
				}
				int hour = execNumberToHour.get(fexecnumber);
				if (new Date().compareTo(DateUtil.addHourByDate(date, hour)) < 0) {
					builder.append(new Object[] { fsrcbillid });
				}
				break;
			default:
				break;
			}
			if (!isExistFailBill.get()) {
				isExistFailBill.compareAndSet(false, true);
			}
		}
		// Every failed id read, whether excluded or retried, is recorded for exceOperAndExceLog's
		// update path.
		operInfo.addFilSrcBillId(failSrcbillIds);

		return builder.build();
	}

	/**
	 * Returns the main organization field of the business entity, the same field used for the
	 * target-org filter.
	 */
	protected String getEntityOrgFieldName() {
		MainEntityType bizEntityType = EntityMetadataCache
				.getDataEntityType(ctx.getSchemeExecInfo().getExceOperInfo().getBussiness());
		return bizEntityType.getMainOrg();
	}

	/**
	 * 获取分组字段
	 *
	 * @return 分组字段
	 */
	protected String[] getGroupbys() {
		// Keeps only configured group-by names that exist as fields on the entity, deduplicated in
		// first-seen order: "org,xx,org,date" gives [org,date] when xx is not a field.
		MainEntityType bizEntityType = EntityMetadataCache
				.getDataEntityType(ctx.getSchemeExecInfo().getExceOperInfo().getBussiness());
		Set<String> fields = bizEntityType.getFields().keySet();
		String groupbys = ctx.getSchemeExecInfo().getExceOperInfo().getGroupbyscoll();
		return Arrays.stream(groupbys.split(",")).filter(fields::contains).distinct().toArray(String[]::new);
	}

	/**
	 * Flattens the filter, then replaces each unnested condition on a dotted path whose first
	 * segment is a basedata property with an IN over that base entity's matching ids. Example:
	 * "customer.number = X" becomes "customer in [ids]". When 100000 or more ids match, the
	 * original condition is kept.
	 */
	private static QFilter[] filterTransformation(QFilter filter, MainEntityType vmeta) {
		QFilter[] newFilter = filter.recombine();

		Map<Integer, QFilter> replaceFilter = new HashMap<>(2);
		for (int i = 0; i < newFilter.length; i++) {
			QFilter m = newFilter[i];
			List<QFilter.QFilterNest> nests = m.getNests(false);
			if (nests.size() == 0) {
				String p = m.getProperty();
				// 46 is the character '.', so only paths such as "customer.number" are rewritten.
				if (p.indexOf(46) != -1) {
					String[] ps = p.split("\\.");
					DynamicProperty dp = vmeta.getProperty(ps[0]);
					if (dp instanceof BasedataProp) {
						BasedataProp bp = (BasedataProp) dp;
						QFilter baseQ = m.copy();
						baseQ.setProperty(p.substring(p.indexOf(46) + 1));
						List<Object> baseIds = QueryServiceHelper.queryPrimaryKeys(bp.getBaseEntityId(),
								baseQ.toArray(), null, -1);
						if (baseIds.size() < 100000) {
							QFilter newQ = new QFilter(ps[0], "in", baseIds);
							replaceFilter.put(i, newQ);
						}
					}
				}
			}
		}
		for (Map.Entry<Integer, QFilter> me : replaceFilter.entrySet()) {
			newFilter[me.getKey()] = me.getValue();
		}
		return newFilter;
	}
}
