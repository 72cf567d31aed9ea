/*
 * Runs the generate-voucher operation for a batch of bill ids and reports its progress and result
 * through a shared distributed cache. Each call first chooses one of two paths: classic voucher
 * generation, or building subledger (XLA) and general-ledger entries. The option variable
 * build_mode forces the choice, and otherwise the configured creation mode decides. Both paths
 * turn the ids into a bill id set, run the base operation, then merge currProgress 100 and the
 * serialized OperationResult into the cache entry keyed by the generate-process key. The actual
 * generation is delegated to remote "fi"/"ai" business services, whose returned strings are
 * collected as error text.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.DapEntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BuildVoucherService extends DapEntityOperateService {
	private static final Log log = LogFactory.getLog(BuildVoucherService.class);
	/**
	 * Bill ids for the current run, rebuilt from the ids given to excute. The generation methods
	 * later remove validation-failed and no-voucher ids from it, so they depend on it having been
	 * filled first.
	 */
	private Set<Long> billIds;

	/**
	 * Key of this run's progress entry in the GenerateVoucherTaskProcess cache. It is copied from
	 * the GenerateProcessKey option variable and stays empty when that variable is absent.
	 */
	private String GenerateProcessKey = "";

	@Override
	public OperationResult excute(Object[] ids) throws Exception {
		// An explicit build_mode of "false" or "true" (case-insensitive) overrides the configured
		// mode; any other value, including null, falls through to the mode check.
		String buildMode = this.getOption().getVariableValue("build_mode", null);
		if ("false".equalsIgnoreCase(buildMode)) {
			return this.getVoucherOperationResult(ids);
		} else if ("true".equalsIgnoreCase(buildMode)) {
			return this.getXlaOperationResult(ids);
		}
		String mode = BuildXLAAndGLUtils.createXlaMode();
		// && binds tighter than ||, so DAP_NEW_CUS alone selects the XLA path, while DAP_REG_NEW
		// or DAP_REG_OPTION select it only when registered bills hold data for these ids. For
		// example, DAP_REG_NEW with no such bills falls back to the voucher path.
		if (CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)
				|| (CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) || CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode))
				&& BuildXLAAndGLUtils.checkHasRegBillWithData(this.getOperationContext().getEntityTypeId(), BuildXLAAndGLUtils.buildSetData(ids))) {
			return this.getXlaOperationResult(ids);
		}
		return this.getVoucherOperationResult(ids);
	}

	/**
	 * Voucher path entry: records the ids and the process key, runs the base operation, then
	 * stores the final result in the progress cache for pollers.
	 */
	private OperationResult getVoucherOperationResult(Object[] ids) throws Exception {
		Set<Long> billIds = new HashSet<>(16);
		for (Object id : ids) {
			// Ids may arrive as any object type; going through toString lets both numeric and
			// string keys become Long, and a non-numeric value throws NumberFormatException.
			billIds.add(Long.valueOf(id.toString()));
		}
		this.billIds = billIds;

		long superStart = System.currentTimeMillis();
		// The key must be set before super.excute, because the progress cache entry is written
		// under it both during and after generation.
		this.setGenerateProKey();

		log.info("--DAP--GenerateProcessKey:{};ids.size:{}",this.GenerateProcessKey,ids.length);

		OperationResult sr = super.excute(ids);

		log.info("super.excute+生成凭证合计耗时：{}",System.currentTimeMillis() - superStart);

		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		// Any existing entry is read and merged rather than replaced, so fields written earlier
		// under this key survive. Only currProgress and OperationResult are overwritten.
		String cacheData = distributeCache.get(this.GenerateProcessKey);
		Map<String, Object> cacheDataMap = new HashMap<>(8);
		if (cacheData != null) {
			cacheDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(cacheData, Map.class);
		}
		cacheDataMap.put("currProgress", 100);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		// Complex properties are included so nested error details of the result survive
		// serialization into the cache.
		option.setIncludeComplexProperty(true);
		cacheDataMap.put("OperationResult", DataEntitySerializer.serializerToString(sr, option));
		distributeCache.put(this.GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

		return sr;
	}

	/**
	 * Same flow as the voucher path but for subledger and general-ledger building; only the log
	 * text differs.
	 */
	private OperationResult getXlaOperationResult(Object[] ids) throws Exception {
		Set<Long> billIds = new HashSet<>(16);
		for (Object id : ids) {
			billIds.add(Long.valueOf(id.toString()));
		}
		this.billIds = billIds;

		long superStart = System.currentTimeMillis();
		this.setGenerateProKey();

		log.info("--XlaAndGl--GenerateProcessKey:{};ids.size:{}",this.GenerateProcessKey,ids.length);

		OperationResult sr = super.excute(ids);

		log.info("super.excute+生成子分类账和总账合计耗时：{}",System.currentTimeMillis() - superStart);

		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		String cacheData = distributeCache.get(this.GenerateProcessKey);
		Map<String, Object> cacheDataMap = new HashMap<>(8);
		if (cacheData != null) {
			cacheDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(cacheData, Map.class);
		}
		cacheDataMap.put("currProgress", 100);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		cacheDataMap.put("OperationResult", DataEntitySerializer.serializerToString(sr, option));
		distributeCache.put(this.GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

		return sr;
	}

	@Override
	protected DynamicObject[] callOperation(DynamicObject[] objs) {
		DynamicObject[] sd = super.callOperation(objs);
		List<Object> succids = this.getOperationResult().getSuccessPkIds();
		Set<Object> succkeys = new HashSet<>(succids);
		// A bill counts as processed here only if its key is in the success list; objects with no
		// success entry are dropped from the returned array.
		DynamicObject[] rel = Stream.of(sd).filter((d) -> {
			return succids.contains(d.getPkValue());
		}).toArray(DynamicObject[]::new);
		succids.removeAll(Stream.of(rel).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
		// 获得上游单据编号
		IDataEntityProperty billNoProp = null;
		// Finds the property holding the bill number. Basedata types use their declared number
		// property if one is set. The event entity ai_event uses "number", and other bill types
		// use their bill-number field. Any other type leaves it null.
		if (this.subEntityType instanceof BasedataEntityType) {
			BasedataEntityType bdType = (BasedataEntityType) this.subEntityType;
			if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
				billNoProp = this.subEntityType.findProperty(bdType.getNumberProperty());
			}
		} else if (this.subEntityType instanceof BillEntityType) {
			if ("ai_event".equals(this.subEntityType.getName())) {
				billNoProp = this.subEntityType.findProperty("number");
			} else {
				billNoProp = this.subEntityType.findProperty(((BillEntityType) this.subEntityType).getBillNo());
			}
		}
		// 遍历错误信息
		List<OperateErrorInfo> errors = this.getOperationResult().getAllErrorInfo();
		// Indexes every object by primary key so each error can be matched to its bill in constant
		// time.
		Map<Object, DynamicObject> dataMap = new HashMap(sd.length);
		for (DynamicObject dd : sd) {
			dataMap.put(dd.getPkValue(), dd);
		}
		for (OperateErrorInfo error : errors) {
			DynamicObject errorObj = dataMap.get(error.getPkValue());
			// Errors whose key matches no object in this batch keep their message unchanged.
			if (errorObj != null) {
				// With no number property the bill number becomes "", so the numbered message form
				// is used with an empty number. Only a null property value leads to the unnumbered
				// form.
				String billNo = billNoProp == null ? "" : (String) billNoProp.getValue(errorObj);
				if (billNo == null) {
					error.setMessage(String
							.format(ResManager.loadKDString("生成凭证失败：%s", "VoucherStateValidator_4", "bos-ext-fi"),
									error.getMessage()));
				} else {
					error.setMessage(
							String.format(ResManager.loadKDString("编号%1$s生成凭证失败：%2$s", "VoucherStateValidator_5",
									"bos-ext-fi"), billNo, error.getMessage()));
				}
			}
		}
		return rel;
	}

	/**
	 * Repeats excute's path choice for the objects being processed, here deriving the id set from
	 * the objects themselves instead of the raw ids.
	 */
	protected void executeOperate(DynamicObject[] dynObjs) {
		String buildMode = this.getOption().getVariableValue("build_mode", null);
		if ("false".equalsIgnoreCase(buildMode)) {
			this.doGenerateVoucher(dynObjs);
		} else if ("true".equalsIgnoreCase(buildMode)) {
			this.doBuildXlaAndGlExecuteOperate(dynObjs);
		} else {
			String mode = BuildXLAAndGLUtils.createXlaMode();
			if (CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)
					|| (CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) || CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode))
					&& BuildXLAAndGLUtils.checkHasRegBillWithData(this.getOperationContext().getEntityTypeId(), BuildXLAAndGLUtils.buildSetData(dynObjs))) {
				this.doBuildXlaAndGlExecuteOperate(dynObjs);
			} else {
				this.doGenerateVoucher(dynObjs);
			}
		}
	}

	private void doGenerateVoucher(DynamicObject[] dynObjs) {
		long startTime = System.currentTimeMillis();
		OperationResult sr = this.getOperationResult();
		// Bills that failed validation are removed before generation, so they are neither
		// dispatched nor counted in the no-voucher check.
		if (sr.getAllErrorOrValidateInfo().size() > 0) {
			// 错误pkid
			List<Object> errid = sr.getValidateResult().getErrorPkIds();
			this.billIds.removeAll(errid);
		}
		// 过滤出不生成凭证的单据
		DBRoute route = DBRoute.of(this.billEntityType.getDBRouteKey());
		String tableName = this.billEntityType.getAlias();
		List<Object> idList = new ArrayList<Object>(16);
		for (Long object : this.billIds) {
			idList.add(object);
		}
		// Returns the ids marked in the bill table as not needing a voucher.
		List<Long> inDapn = DapVoucherUtil.getNogenVch(route, idList, tableName);
		// When every remaining bill is marked not-to-generate, a warning is added and the run
		// fails without dispatching. An empty id set also takes this branch, since both sizes are
		// then zero.
		if (this.billIds.size() == inDapn.size()) {
			OperateErrorInfo error = new OperateErrorInfo();
			error.setMessage("选中的单据已经设置不生成凭证，操作失败。");
			error.setErrorLevel(ErrorLevel.Warning.name());
			sr.getAllErrorInfo().add(error);
			sr.setSuccess(false);
			return;
		}
		billIds.removeAll(inDapn);
		// 解析生成凭证操作参数
		String paramStr = this.parseParams(this.operateMetaMap.get("parameter"), this.operationKey);
		log.info("--DAP--parseParams--GenerateProcessKey:" + this.GenerateProcessKey);
		log.info("解析生成凭证操作参数耗时：" + (System.currentTimeMillis() - startTime) + "ms");
		// 用于设置日志过滤时间，统一减去1秒
		Date start = new Date();
		Calendar date = Calendar.getInstance();
		date.setTime(start);
		// Field 13 is Calendar.SECOND. Because the default calendar is lenient, subtracting one at
		// second 0 rolls back into the previous minute. The resulting time is the lower bound
		// passed to buildResult for filtering log records.
		date.set(13, date.get(13) - 1);
		// 生成凭证,返回参数中的null和空字符类为正常情况，其它为异常情况
		startTime = System.currentTimeMillis();
		// The returned string holds the concatenated error text. An empty string means every
		// dispatched group reported no error.
		String error = this.dispatchGenVoucher(this.billIds, paramStr);
		log.info("生成凭证总耗时：" + (System.currentTimeMillis() - startTime) + "ms");
		startTime = System.currentTimeMillis();
		// 处理操作结果
		OperationResult buildResult = DapOperationResultHelper.buildResult(this.billIds.toArray(new Long[0]), error, sr,
				date.getTime(), this.getOption().containsVariable("preBuild"));

		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		String cacheData = distributeCache.get(this.GenerateProcessKey);
		Map<String, Object> cacheDataMap = new HashMap<>(8);
		if (cacheData != null) {
			cacheDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(cacheData, Map.class);
		}
		cacheDataMap.put("currProgress", 100);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		// This method writes the built result itself, and the outer excute path later overwrites
		// the same entry with the base operation's result.
		cacheDataMap.put("OperationResult", DataEntitySerializer.serializerToString(buildResult, option));
		distributeCache.put(this.GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

		log.info("处理生成凭证操作结果耗时：" + (System.currentTimeMillis() - startTime) + "ms");

	}

	/**
	 * XLA/GL counterpart of doGenerateVoucher. It skips the no-voucher check and builds the result
	 * from the objects' ids rather than the trimmed bill id set.
	 */
	private void doBuildXlaAndGlExecuteOperate(DynamicObject[] dynObjs) {
		OperationResult sr = this.getOperationResult();
		if (!sr.getAllErrorOrValidateInfo().isEmpty()) {
			// 错误pkid
			List<Object> errid = sr.getValidateResult().getErrorPkIds();
			this.billIds.removeAll(errid);
		}
		String paramStr = this.parseXlaParams();
		log.info("--XLA--parseXlaParams--paramStr:{}", paramStr);
		long startTime = System.currentTimeMillis();
		String returnData = this.dispatchBuildXlaAndGl(this.billIds, paramStr);
		// 构建操作返回结果
		Set<Long> ids = BuildXLAAndGLUtils.buildSetData(dynObjs);
		// Combines the remote error text with the current operation result for the given ids.
		OperationResult buildResult = BuildXLAAndGLUtils.buildXlaResult(ids, returnData, this.getOperationResult());
		log.info("生成子分类和总账凭证总耗时：{}", System.currentTimeMillis() - startTime);
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		String cacheData = distributeCache.get(this.GenerateProcessKey);
		Map<String, Object> cacheDataMap = new HashMap<>(8);
		if (cacheData != null) {
			cacheDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(cacheData, Map.class);
		}
		cacheDataMap.put("currProgress", 100);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		// This path stores the result under the key "operationResult", while the excute paths use
		// "OperationResult", so the cache entry can hold both.
		cacheDataMap.put("operationResult", DataEntitySerializer.serializerToString(buildResult, option));
		distributeCache.put(this.GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
	}

	/**
	 * For event-log bills the ids are grouped by source bill type, and one buildXLAAndGL call is
	 * made per type. Other entities are sent in a single call under their own entity type id.
	 * Non-blank error messages are appended in call order.
	 */
	private String dispatchBuildXlaAndGl(Set<Long> billIds, String paramStr) {
		StringBuilder error = new StringBuilder();
		if ("ai_event".equals(this.getOperationContext().getEntityTypeId())) {
			// 事件日志按单据类型分类
			Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
			for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
				String errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "IBuildXLAAndGLService",
						"buildXLAAndGL", new Object[]{billTypeGroup.getKey(), new HashSet<>(billTypeGroup.getValue()), paramStr});
				if (StringUtils.isNotBlank(errorMsg)) {
					error.append(errorMsg);
				}
			}
		} else {
			String errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "IBuildXLAAndGLService",
					"buildXLAAndGL", new Object[]{this.getOperationContext().getEntityTypeId(), billIds, paramStr});
			if (StringUtils.isNotBlank(errorMsg)) {
				error.append(errorMsg);
			}
		}
		log.info("#####dispatchBuildXlaAndGl--error:{}", error);
		return error.toString();
	}

	private String parseXlaParams() {
		Map<String, String> param = new HashMap<>(16);
		String varStr;
		// A popup submission value replaces the defaults entirely with its JSON map. Without it
		// the build is a non-preview run over task groups 12 to 19.
		if ((varStr = this.getOption().getVariableValue("SubmitPopWinValue", null)) != null) {
			Map<String, String> returnParamMap = FahSerializeHelper.fromJsonString(varStr, Map.class);
			param.putAll(returnParamMap);
		} else {
			param.put("isPreview", "false");
			param.put("includeTaskGrp", "12,13,14,15,16,17,18,19");
		}
		// The process key from the options is added last, so it overrides any GenerateProcessKey
		// carried in the popup JSON.
		if ((varStr = this.getOption().getVariableValue("GenerateProcessKey", null)) != null) {
			param.put("GenerateProcessKey", varStr);
		}
		return FahSerializeHelper.getInstance().toJSONString(param);
	}

	/**
	 * Groups event ids by their event class, as read from ai_event, and calls the remote event
	 * builder once per class. Non-blank errors are concatenated.
	 */
	private String splitEventBuildVoucher(Set<Long> billIds, String paramStr) {
		Map<Long, Set<Long>> map = new HashMap<>();
		DynamicObjectCollection events = QueryServiceHelper.query("ai_event",
				"id,eventclass", new QFilter("id", "in", billIds).toArray());
		for (DynamicObject event : events) {
			// Ids whose event row is not found by the query belong to no group, so they are never
			// sent.
			Set<Long> ids = map.computeIfAbsent(event.getLong("eventclass"), fun -> new HashSet<>());
			ids.add(event.getLong("id"));
		}
		StringBuilder errorBuilder = new StringBuilder();
		for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
			String error = this.eventBuildVoucher(paramStr, entry);
			if (StringUtils.isNotBlank(error)) {
				errorBuilder.append(error);
			}
		}
		return errorBuilder.toString();
	}

	/**
	 * Passes the entity type id, the class's id set, the parameter JSON and the event class id to
	 * the remote eventBuildVoucher.
	 */
	private String eventBuildVoucher(String paramStr, Map.Entry<Long, Set<Long>> entry) {
		return (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
				"eventBuildVoucher", new Object[]{this.getOperationContext().getEntityTypeId(), entry.getValue(), paramStr, entry.getKey()});
	}

	/**
	 * Builds the parameter JSON for the remote voucher builder. It starts from a JSON round-trip
	 * copy of the metadata parameters, then layers option variables on top. Because later puts
	 * win, "C" from ai_buildvchwizard replaces "B" from gl_intellexecschema when both are present.
	 */
	private String parseParams(Object params, String opr) {
		Map<Object, Object> param;
		if (params != null) {
			String paramStr = SerializationUtils.toJsonString(params);
			if (paramStr != null) {
				param = SerializationUtils.fromJsonString(paramStr, Map.class);
			} else {
				param = new HashMap<>();
			}
		} else {
			param = new HashMap<>();
		}
		if (this.getOption().containsVariable("multidap")) {
			// When the metadata carries a nested "parameter" JSON string, the multidap flag is
			// written inside that string. Otherwise it goes at the top level.
			String parameter = (String) param.get("parameter");
			if (parameter != null) {
				Map<Object, Object> multidapParam = SerializationUtils.fromJsonString(parameter, Map.class);
				multidapParam.put("multidap", Boolean.valueOf(this.getOption().getVariableValue("multidap")));
				param.put("parameter", SerializationUtils.toJsonString(multidapParam));
			} else {
				param.put("multidap", Boolean.valueOf(this.getOption().getVariableValue("multidap")));
			}
		} else {
			// Without a multidap option, the flag is copied from the metadata's nested parameter
			// JSON to the top level.
			Object parmeter = this.operateMetaMap.get("parameter");
			if (parmeter != null) {
				Object parmeter1 = ((Map<String, Object>) parmeter).get("parameter");
				if (parmeter1 != null) {
					Map<Object, Object> parmeter2 = SerializationUtils.fromJsonString(parmeter1.toString(),
							Map.class);
					param.put("multidap", ((Boolean) parmeter2.get("multidap")).booleanValue());
				}
			}
		}
		if (this.getOption().containsVariable("tempId")) {
			param.put("tempInfo", this.getOption().getVariableValue("tempId"));
		}
		if (this.getOption().containsVariable("ignoretemplateunique")) {
			param.put("ignoretemplateunique", this.getOption().getVariableValue("ignoretemplateunique"));
		}
		if (this.getOption().containsVariable("mergeCode")) {
			String mergeCode = this.getOption().getVariableValue("mergeCode");
			if (StringUtils.isNotEmpty(mergeCode)) {
				// mergeCode is a JSON object whose entries are merged at the top level and can
				// overwrite keys set above.
				Map<String, String> mergeCodeMap = (Map<String, String>) SerializationUtils.fromJsonString(mergeCode,
						Map.class);
				param.putAll(mergeCodeMap);
			}
		}
		if (this.getOption().containsVariable("GenerateProcessKey")) {
			String generateProcessKey = this.getOption().getVariableValue("GenerateProcessKey");
			// This also updates the field used as the progress cache key, so the cache writes
			// after this point use the option's key.
			this.GenerateProcessKey = generateProcessKey;
			param.put("GenerateProcessKey", generateProcessKey);
		}
		// 智能记账平台生成凭证入口
		if (this.getOption().containsVariable("gl_intellexecschema")) {
			param.put("buildType", "B");
		}
		// 智能生单向导入口
		if (this.getOption().containsVariable("ai_buildvchwizard")) {
			param.put("buildType", "C");
		}
		if (this.getOption().containsVariable("BuildVoucherType")) {
			param.put("BuildVoucherType", "1");
		}
		if (this.getOption().containsVariable("isBizGenerateVoucher")) {
			param.put("isBizGenerateVoucher", this.getOption().getVariableValue("isBizGenerateVoucher"));
		}
		if (this.getOption().containsVariable("buildBizvoucherFromMidle")) {
			param.put("buildBizvoucherFromMidle", this.getOption().getVariableValue("buildBizvoucherFromMidle"));
		}
		// 智能生单向导开启互斥锁
		if (this.getOption().containsVariable("isopenmutexlock")) {
			param.put("isopenmutexlock", this.getOption().getVariableValue("isopenmutexlock"));
		}
		if (this.getOption().containsVariable("openalltemplate")) {
			param.put("openalltemplate", this.getOption().getVariableValue("openalltemplate"));
		}
		// 记账时忽略单据状态参数传入
		log.info("--DAP--start--ignorebillstatus1:"+this.getOption().containsVariable("ignorebillstatus"));
		if (this.getOption().containsVariable("ignorebillstatus")) {
			param.put("ignorebillstatus", this.getOption().getVariableValue("ignorebillstatus"));
			log.info("--DAP--start--ignorebillstatus2:"+this.getOption().getVariableValue("ignorebillstatus"));
		}
		// 标识预生成凭证
		if (this.getOption().containsVariable("preBuild")) {
			param.put("preBuild", "preBuild");
		}

		// operationKey is always present, and opr is added only when supplied.
		param.put("operationKey", this.operationKey);
		if (opr != null) {
			param.put("opr", opr);
		}
		return SerializationUtils.toJsonString(param);
	}

	/**
	 * Dispatches voucher generation and gathers error text. For event-log bills the ids are
	 * grouped by bill type. Groups that are themselves events are further split by event class,
	 * and other groups go through the standard builder under their own type.
	 */
	private String dispatchGenVoucher(Set<Long> billIds, String paramStr) {
		StringBuilder error = new StringBuilder();
		if ("ai_event".equals(this.getOperationContext().getEntityTypeId())) {
			// 事件日志按单据类型分类
			Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
			for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
				String errorMsg;
				if ("ai_event".equals(billTypeGroup.getKey())) {
					errorMsg = splitEventBuildVoucher(new HashSet<>(billTypeGroup.getValue()), paramStr);
				} else {
					errorMsg = buildVoucher(billTypeGroup.getKey(), new HashSet<>(billTypeGroup.getValue()), paramStr);
				}
				if (StringUtils.isNotBlank(errorMsg)) {
					error.append(errorMsg);
				}
			}
		} else {
			String errorMsg = buildVoucher(this.getOperationContext().getEntityTypeId(), billIds, paramStr);
			if (StringUtils.isNotBlank(errorMsg)) {
				error.append(errorMsg);
			}
		}
		log.info("#####dispatchGenVoucher--error:" + error);
		return error.toString();
	}

	/**
	 * Picks the remote builder by option. A scheme option takes precedence, then onTime equal to
	 * "true", which passes an optional operate key that may be null. Otherwise the plain
	 * buildVoucher call is used.
	 */
	private String buildVoucher(String billType, Set<Long> billIds, String paramStr) {
		String errorMsg;
		if (this.getOption().containsVariable("scheme")) {
			String schemeStr = this.getOption().getVariableValue("scheme");
			errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
					"buildVoucher", new Object[]{billType, billIds, paramStr, schemeStr});
		} else if (this.getOption().containsVariable("onTime") && "true".equals(this.getOption().getVariableValue("onTime"))) {
			String ontimeoperatekey = null;
			if (this.getOption().containsVariable("ontimeoperatekey")) {
				ontimeoperatekey = this.getOption().getVariableValue("ontimeoperatekey");
			}
			errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
					"onTimeBuildVoucher", new Object[]{billType, ontimeoperatekey, billIds, paramStr});
		} else {
			errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
					"buildVoucher", new Object[]{billType, billIds, paramStr});
		}
		return errorMsg;
	}

	/**
	 * Exposes the current progress key, which is empty until a GenerateProcessKey option has been
	 * read.
	 */
	@Override
	public String getGenerateProcessKey() {
		return GenerateProcessKey;
	}

	/**
	 * Leaves the key unchanged when the option variable is absent.
	 */
	private void setGenerateProKey() {
		if (this.getOption().containsVariable("GenerateProcessKey")) {
			String generateProcessKey = this.getOption().getVariableValue("GenerateProcessKey");
			this.GenerateProcessKey = generateProcessKey;
		}

	}

}
