/*
 * Checks that a bill type is ready for event creation, then hands the real build to a modal
 * parameter form and runs the build operation in the background when that form closes.
 * beforeInvokeOperation checks the selection: for the ai_event list it checks the single model the
 * selected rows belong to, otherwise it checks the current entity. It then opens the form and
 * returns false on every path, so the operation never runs directly from the button.
 * closedCallBack works out the bill ids and organisations, and dispatchAsync records a request
 * task in a transaction, fills the operate option and submits the operation to a thread pool.
 * Selections larger than the configured batch size are written to a distributed cache, and only
 * the first id is passed on.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.EventGenTaskUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahRequestTaskDao;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.instance.Instance;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

/**
 * 构建事件及凭证。
 */
public class BuildEventAndXLA extends DefaultEntityOperate implements ICloseCallBack {

	/**
	 * Default returned by getBatchSize; in this class it is read nowhere else.
	 */
	private static final int max_batch = 100000;

	private static final String COLON = ":";

	/**
	 * Used both as a segment of the bill-id cache key and as the thread pool name passed to
	 * executeOnce.
	 */
	private static final String CACHE_KEY_PREFIX = "BuildEventAndXLA";

	private static final Log logger = LogFactory.getLog(BuildEventAndXLA.class);

	/**
	 * 需要选择数据
	 */
	public boolean needSelectData() {
		return true;
	}

	/**
	 * 设置拆分的批量大小
	 * 
	 * @return 分割批量，默认100000
	 */
	protected int getBatchSize() {
		return max_batch;
	}

	/**
	 * Validates only; the actual build is started later from closedCallBack after the parameter
	 * form closes.
	 */
	protected boolean beforeInvokeOperation(OperationResult result) {
		if (!super.beforeInvokeOperation(result)) {
			return false;
		}
		// Holds Long primary keys from the list's selected rows or from the open bill; see
		// getSelectedBillIds.
		Set<Long> selectedBillIds = getSelectedBillIds(this.getView());

		String realEntity;

		List<String> extDataBillTypeNotHasDispatchRuleList = new LinkedList<>();
		// 1.1 校验是否选择了业务单据
		realEntity = getEntityId();
		// Rows in the ai_event list are external data, so the real model code is found by grouping
		// the selected ids by bill type.
		if ("ai_event".equals(getEntityId())) {
			if (selectedBillIds.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择数据，外部数据仅支持列表选择单据创建事件。", "BuildEventAndXLA_8",
								"bos-ext-fi", new Object[0]));
				return false;
			} else {
				Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
				// A group keyed ai_event means the rows belong to the old external-data model,
				// which is rejected.
				if (billTypeGroups.containsKey("ai_event")) {
					this.getView().showTipNotification(ResManager.loadKDString("不支持旧模型外部数据创建事件。", "BuildEventAndXLA_1",
							"bos-ext-fi", new Object[0]));
					return false;
				}

				// Exactly one model group is allowed, so realEntity can name a single entity.
				if (billTypeGroups.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("不支持多选模型外部数据创建事件。",
							"BuildEventAndXLA_7", "bos-ext-fi", new Object[0]));
					return false;
				}

				List<String> notRegExtData = new LinkedList<>();
				// With one group left, this loop leaves realEntity set to that model code;
				// registration is checked before any dispatch-rule check.
				for (String billType : billTypeGroups.keySet()) {
					realEntity = billType;
					boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(billType);
					if (!hasReg) {
						notRegExtData.add(billType);
					}
				}

				if (!notRegExtData.isEmpty()) {
					this.getView()
							.showTipNotification(String.format(
									ResManager.loadKDString("模型编码为：[%s]的外部数据未进行注册。", "BuildEventAndXLA_9",
											"bos-ext-fi", new Object[0]),
									String.join(",", notRegExtData)));
					return false;
				}

				// Runs only when every group is registered; it assigns realEntity the same value
				// again.
				for (String billType : billTypeGroups.keySet()) {
					realEntity = billType;
					boolean hasDispatchRule = BuildXLAAndGLUtils.checkHasDispatchRule(billType);
					if (!hasDispatchRule) {
						extDataBillTypeNotHasDispatchRuleList.add(billType);
					}
				}

				if (extDataBillTypeNotHasDispatchRuleList.size() > 0) {
					this.getView()
							.showTipNotification(String.format(
									ResManager.loadKDString("模型编码为：[%s]的外部数据未配置事件分流规则。", "BuildEventAndXLA_2",
											"bos-ext-fi", new Object[0]),
									String.join(",", extDataBillTypeNotHasDispatchRuleList)));
					return false;
				}
			}

		} else {// 业务模型数据
			// Here realEntity still equals getEntityId(), so both checks target the current
			// entity.
			boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(realEntity);
			if (!hasReg) {
				// The display name fills %1$s and the entity code fills %2$s, giving a message
				// such as "Name[code]".
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(realEntity);
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("单据类型：%1$s[%2$s]未进行注册。", "BuildEventAndXLA_10", "bos-ext-fi", new Object[0]),
						dataEntityType.getDisplayName().getLocaleValue(), realEntity));
				return false;
			}
			boolean hasDispatchRule = BuildXLAAndGLUtils.checkHasDispatchRule(getEntityId());
			if (!hasDispatchRule) {
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getEntityId());
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("单据类型：%1$s[%2$s]未配置事件分流规则。", "BuildEventAndXLA_3", "bos-ext-fi",
								new Object[0]),
						dataEntityType.getDisplayName().getLocaleValue(), getEntityId()));
				return false;
			}
		}

		// Returning false after opening the form stops the default operation; closedCallBack
		// submits it later.
		showParamPage(realEntity);
		return false;
	}

	/**
	 * 打开创建事件参数页面
	 */
	private void showParamPage(String realEntity) {
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		String parameterFormId = "fah_evt_create_param";
		parameters.setFormId(parameterFormId);
		// pageId lets closedCallBack find the originating view in the session, and entityId
		// carries the real model rather than ai_event.
		parameters.setCustomParam("pageId", this.getView().getPageId());
		parameters.setCustomParam("operateKey", this.getOperateKey());
		parameters.setCustomParam("operateName", this.getOperateName().getLocaleValue());
		// 如果是外部数据，则记实际的表单id
		parameters.setCustomParam("entityId", realEntity);

		parameters.setCustomParam("isSelectNoData", "false");
		parameters.setCustomParam("hide_bill_range", String.valueOf(true));
		// The action id is the form id, matching the only case handled in closedCallBack.
		parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), parameterFormId));
		this.getView().showForm(parameters);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The returned map echoes pageId and entityId and adds the user's choices:
		// radiogroup_bill, radiogroup_op, orgs, startDate, endDate and billstatus.
		Object returnData = closedCallBackEvent.getReturnData();
		logger.info("buildEventData_BuildEventAndXLA,ActionId:{}, returnData: {}", closedCallBackEvent.getActionId(),
				returnData);
		switch (closedCallBackEvent.getActionId()) {
		case "fah_evt_create_param":
			if (!(returnData instanceof Map)) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> returnDataMap = (Map<String, String>) returnData;
			String pageId = returnDataMap.get("pageId");
			IFormView view = SessionManager.getCurrent().getView(pageId);

			String entityId = returnDataMap.get("entityId");
			// true 单据范围，false 自定义条件
			boolean isSelectedBills = "1".equals(returnDataMap.get("radiogroup_bill"));

			Collection<Long> orgPkSet;

			Collection<Long> selectedBillIds;

			// item1 of the tuple is the entity's date field name and item2 its organisation field
			// name.
			Map<String, Tuple<String, String>> dateOrgFieldMap = EventGenTaskUtils
					.getDateOrgFiledByBillTypes(Collections.singleton(entityId));
			String dateField = dateOrgFieldMap.get(entityId).item1;
			String orgField = dateOrgFieldMap.get(entityId).item2;

			if (isSelectedBills) {
				// In bill-range mode the ids are re-read from the originating view, and the
				// organisations come from those bills' org field.
				selectedBillIds = getSelectedBillIds(view);
				orgPkSet = EventGenTaskUtils.getSelectedBillOrgPkSet(entityId, orgField, selectedBillIds);
			} else {
				// orgs arrives as a JSON array of longs; startDate and endDate arrive as
				// millisecond strings.
				orgPkSet = JSON.parseArray(returnDataMap.get("orgs"), Long.class);
				Date startDate = new Date((Long.parseLong(returnDataMap.get("startDate"))));
				Date endDate = new Date((Long.parseLong(returnDataMap.get("endDate"))));
				List<QFilter> qFilters = new LinkedList<>();
				qFilters.add(new QFilter(orgField, "in", orgPkSet));
				qFilters.add(new QFilter(dateField, ">=", startDate));
				qFilters.add(new QFilter(dateField, "<=", endDate));
				qFilters.add(new QFilter("billstatus", "=", returnDataMap.get("billstatus")));
				// Asks for at most one key, which only proves the range is non-empty; the range
				// itself reaches the operation through the option and the task record.
				List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityId, qFilters.toArray(new QFilter[0]), null,
						1);
				// When nothing matches, a notice is shown and no task is created.
				if (CollectionUtils.isEmpty(pks)) {
					String msg = ResManager.loadKDString("根据自定义范围没有查询到数据", "BuildEventAndXLA_11", "bos-ext-fi",
							new Object[0]);
					view.showSuccessNotification(msg);
					return;
				}
				selectedBillIds = Collections.singleton((Long) pks.iterator().next());
			}

			// Only submission errors reach this catch; failures inside the background operation
			// are written to the request task instead.
			try {
				dispatchAsync(returnDataMap, selectedBillIds, orgPkSet);
				String msg = ResManager.loadKDString("已提交创建事件任务，请稍后刷新页面或联查事件查看创建结果", "BuildEventAndXLA_5",
						"bos-ext-fi", new Object[0]);
				view.showSuccessNotification(msg);
			} catch (Exception e) {
				logger.error("buildEventData_err, submit create event job failed,entityId:{}, ", entityId, e);
				view.showErrorNotification(String.format(
						ResManager.loadKDString("提交创建事件任务失败。详细信息：%s", "BuildEventAndXLA_6", "bos-ext-fi",
								new Object[0]),
						e.getMessage()));
			}

		default:
			return;
		}
	}

	/**
	 * Creates and persists the request task, fills the operate option, then runs operateKey on
	 * entityId asynchronously.
	 */
	private void dispatchAsync(Map<String, String> returnDataMap, Collection<Long> selectedBillIds,
			Collection<Long> orgPkSet) {

		boolean isSelectedBills = "1".equals(returnDataMap.get("radiogroup_bill"));
		// radiogroup_op "3" gives build mode "3"; any other value gives "4".
		boolean isCreateEvtFinal = ("3".equals(returnDataMap.get("radiogroup_op")));

		String entityId = returnDataMap.get("entityId");
		String operateKey = returnDataMap.get("operateKey");

		String buildEventMode = isCreateEvtFinal ? "3" : "4";

		// An option is created when none exists so the variables below can be set on it.
		if (null == this.getOption()) {
			this.setOption(OperateOption.create());
		}
		kd.bos.dataentity.OperateOption option = this.getOption();
		option.setVariableValue("buildeventmode", buildEventMode);

		// This id keys the request record, the bill-id cache entry and the taskid option variable.
		Long taskId = DB.genLongId("t_fah_request_task");

		// Read from system configuration with a default of "999"; a non-numeric value makes
		// parseInt throw.
		int buildEvtBillBatchSize = Integer
				.parseInt(SysParamConfig.get("fah.evt.buildEvtBillBatchSize", "999"));

		Date startDate;
		Date endDate;
		Collection<Long> billIds;
		if (isSelectedBills) {
			startDate = null;
			endDate = null;
			// Example: with 1500 selected and a batch size of 999, all 1500 ids go to the cache,
			// the operation receives one id, and idsusecache is "1". Exactly 999 ids are passed
			// directly.
			if (selectedBillIds.size() > buildEvtBillBatchSize) {
				// 单据量超过一次处理批大小，只提交第一个单据，全部单据id写入缓存
				DistributeSessionlessCache taskStatusCache = CacheFactory.getCommonCacheFactory()
						.getDistributeSessionlessCache("ai");
				String billIdsCacheKey = getBillIdsCacheKey(taskId);
				taskStatusCache.addList(billIdsCacheKey, transToStr(selectedBillIds));

				logger.info("buildEventData_taskStatusCache.cacheBillIds, billIdsCacheKey: {}, selectedBillIds.size: {}",
						billIdsCacheKey, selectedBillIds.size());

				billIds = Collections.singletonList(selectedBillIds.iterator().next());
			} else {
				billIds = selectedBillIds;
			}
		} else {
			// In custom mode the raw millisecond strings are also copied into the option as
			// startdate and enddate.
			startDate = new Date((Long.parseLong(returnDataMap.get("startDate"))));
			endDate = new Date((Long.parseLong(returnDataMap.get("endDate"))));
			option.setVariableValue("startdate", returnDataMap.get("startDate"));
			option.setVariableValue("enddate", returnDataMap.get("endDate"));
			billIds = selectedBillIds;
		}

		// The task is saved before submission so that later failures can update it; in custom mode
		// the bill count recorded is 1.
		saveFahEventGenTask(taskId, entityId, orgPkSet, selectedBillIds, startDate, endDate, buildEventMode);

		// 任务id使用主键表生成的id
		option.setVariableValue("taskid", taskId.toString());
		option.setVariableValue("billtypes", JSON.toJSONString(Collections.singleton(entityId)));
		option.setVariableValue("orgs", JSON.toJSONString(orgPkSet)); // 组织注入到option
		option.setVariableValue("iscustom", isSelectedBills ? "0" : "1");
		// Uses the same condition as the caching branch above, so the operation knows to read its
		// ids from the cache.
		option.setVariableValue("idsusecache",
				isSelectedBills && selectedBillIds.size() > buildEvtBillBatchSize ? "1" : "0");

		try {
			// A failed result stores its message on the task; an exception stores its stack trace
			// and is rethrown.
			ThreadPools.executeOnce(CACHE_KEY_PREFIX, () -> {
				try {
					OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, entityId,
							billIds.toArray(), option);
					boolean success = operationResult.isSuccess();
					if (!success) {
						FahRequestTaskDao.updateFahRequestTask(taskId, operationResult.getMessage());
					}
				} catch (Exception e) {
					String exStackTraceMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
					FahRequestTaskDao.updateFahRequestTask(taskId, exStackTraceMsg);
					throw e;
				}
			});
		} catch (Exception e) {
			logger.error("buildEventData_BuildEventAndXLA, submit async task failed, taskId:{}, ", taskId, e);
			FahRequestTaskDao.updateFahRequestTask(taskId, ExceptionUtils.getExceptionStackTraceMessage(e));
			throw e;
		}

	}

	/**
	 * Converts ids to strings, the element type the cache list stores.
	 */
	private String[] transToStr(Collection<Long> selectedBillIds) {
		return selectedBillIds.stream().map(Object::toString).toArray(String[]::new);
	}

	/**
	 * Key format is cluster:account:BuildEventAndXLA:taskId, for example
	 * "c1:acct:BuildEventAndXLA:42", which keeps entries apart across clusters, accounts and
	 * tasks.
	 */
	private String getBillIdsCacheKey(Long taskId) {
		final RequestContext requestContext = RequestContext.get();
		return new StringBuilder().append(Instance.getClusterName()).append(COLON).append(requestContext.getAccountId())
				.append(COLON).append(CACHE_KEY_PREFIX).append(COLON).append(taskId).toString();
	}

	private Long saveFahEventGenTask(Long taskId, String billType, Collection<Long> orgPkSet,
			Collection<Long> selectedBillIds, Date startDate, Date endDate, String buildEventMode) {
		// TX.required joins or opens a transaction; on failure it is marked for rollback and the
		// exception propagates. The same taskId is returned.
		try (final TXHandle h = TX.required()) {
			try {
				FahRequestTaskDao.createNewRequest(taskId, Collections.singletonList(billType), orgPkSet, buildEventMode,
						selectedBillIds.size(), startDate, endDate);
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		}
		return taskId;
	}

	/**
	 * Only Long primary keys are kept; other view types or key types give an empty set, and the
	 * set drops duplicate rows.
	 */
	protected Set<Long> getSelectedBillIds(IFormView view) {
		Set<Long> billIds = new HashSet<Long>();

		if (view instanceof IListView) {
			IListView listView = (IListView) view;
			for (ListSelectedRow row : listView.getSelectedRows()) {
				if (row.getPrimaryKeyValue() instanceof Long) {
					Long billId = (Long) row.getPrimaryKeyValue();
					billIds.add(billId);
				}
			}
		} else if (view instanceof IBillView) {
			IBillView billView = (IBillView) view;

			IBillModel billModel = (IBillModel) billView.getModel();
			if (billModel.getPKValue() instanceof Long) {
				Long billId = (Long) billModel.getPKValue();
				billIds.add(billId);
			}
		}
		return billIds;
	}
}
