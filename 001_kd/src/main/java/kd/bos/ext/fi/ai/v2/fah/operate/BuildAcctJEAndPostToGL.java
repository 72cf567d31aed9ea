/*
 * A bill or list operation that never runs directly: beforeInvokeOperation checks the selection
 * and the bill type's registration and dispatch rule, then opens a modal parameter form and
 * cancels the operation. When that form closes, closedCallBack finds the original view from its
 * page ID and resolves the bill IDs and organisations. It does this either from the selected bills
 * or from a date, organisation and status range. dispatchAsync then saves a request task record,
 * caches large ID lists in the distributed cache, fills OperateOption variables and runs the
 * operation on a thread pool. Failures are written against the task ID through FahRequestTaskDao.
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
import kd.bos.ext.fi.ai.v2.fah.constant.BuildVoucherServiceParamConstants;
import kd.bos.ext.fi.ai.v2.fah.constant.FormConstant;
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

public class BuildAcctJEAndPostToGL extends DefaultEntityOperate implements ICloseCallBack {
	
	// 传总账 计算批量
	private static final int max_batch = 100000;
 
	private static final String COLON = ":";

	private static final String CACHE_KEY_PREFIX = "BuildEventAndXLA";

	private static final Log logger = LogFactory.getLog(BuildAcctJEAndPostToGL.class);

	protected int getBatchSize() {
		return max_batch;
	}

	/**
	 * Every path returns false, so the default operation never executes here. When all checks
	 * pass, the work continues through the parameter form and closedCallBack.
	 */
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		if (!super.beforeInvokeOperation(result)) {
			return false;
		} else {
			Set<Long> selectedBillIds = getSelectedBillIds(this.getView());
			// 未配置事件分流规则的外部数据模型编码
			List<String> extDataBillTypeNotHasDispatchRuleList = new LinkedList<>();

			// Starts as the operation's entity; for ai_event it is replaced by the bill type of
			// the selected external data, and that type is sent to the form.
			String realEntity = getEntityId();
			if ("ai_event".equals(getEntityId())) {
				if (selectedBillIds.isEmpty()) {
					this.getView().showTipNotification(
							ResManager.loadKDString(
									"请选择数据，外部数据仅支持列表选择单据生成子分类账并传总账。",
									"", "bos-ext-fi"));
					return false;
				}

				// 外部数据仅支持列表选择单据生成子分类账并传总账
				Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
				if (billTypeGroups.containsKey("ai_event")) {
					this.getView().showTipNotification(
							ResManager.loadKDString(
									"不支持旧模型外部数据生成子分类账并传总账。",
									"", "bos-ext-fi"));
					return false;
				}
				// Rejecting more than one model means the loops below see at most one key, so
				// realEntity ends as that single bill type.
				if (billTypeGroups.size() > 1) {
					this.getView().showTipNotification(
							ResManager.loadKDString(
									"不支持多选模型外部数据生成子分类账并传总账。",
									"", "bos-ext-fi"));
					return false;
				}

				// Unregistered codes are collected first so that a single notification can list
				// them all, joined by commas.
				List<String> notRegExtData = new LinkedList<>();
				for (String billType: billTypeGroups.keySet()) {
					realEntity = billType;
					boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(billType);
					if (!hasReg) {
						notRegExtData.add(billType);
					}
				}
				if (!notRegExtData.isEmpty()) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString(
									"模型编码为：[%s]的外部数据未进行注册。",
									"", "bos-ext-fi"), String.join(",", notRegExtData)));
					return false;
				}
				// 校验外部数据是否配置了事件分流规则
				for (String billType: billTypeGroups.keySet()) {
					// Same single-key loop as above; it reassigns realEntity to the same type
					// while checking for a dispatch rule.
					realEntity = billType;
					boolean hasDispatchRule = BuildXLAAndGLUtils.checkHasDispatchRule(billType);
					if (!hasDispatchRule) {
						extDataBillTypeNotHasDispatchRuleList.add(billType);
					}
				}
				if (!extDataBillTypeNotHasDispatchRuleList.isEmpty()) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString(
									"模型编码为：[%s]的外部数据未配置事件分流规则。",
									"", "bos-ext-fi"), String.join(",", extDataBillTypeNotHasDispatchRuleList)));
					return false;
				}
			} else {
				// In this branch realEntity still equals getEntityId(), so both checks test the
				// operation's own entity. The display name is loaded only to build the message.
				boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(realEntity);
				if (!hasReg) {
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(realEntity);
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString(
									"单据类型：%1$s[%2$s]未进行注册。",
									"", "bos-ext-fi"), dataEntityType.getDisplayName().getLocaleValue(), realEntity));
					return false;
				}
				boolean hasDispatchRule = BuildXLAAndGLUtils.checkHasDispatchRule(getEntityId());
				if (!hasDispatchRule) {
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getEntityId());
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString(
									"单据类型：%1$s[%2$s]未配置事件分流规则。",
									"", "bos-ext-fi"), dataEntityType.getDisplayName().getLocaleValue(), getEntityId()));
					return false;
				}
			}

			// 界面层面校验通过，打开参数录入界面弹窗
			showParamPage(realEntity);
			// The parameter form is opened but the operation is still cancelled; the user's
			// submission arrives later in closedCallBack.
			return false;
		}
	}

	// 弹出参数框
	private void showParamPage(String realEntity) {
		// The pageId lets closedCallBack locate this view again. The CloseCallBack names this
		// class and the action ID FAH_EVT_CREATE_PARAM, which closedCallBack switches on.
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId(FormConstant.FAH_EVT_CREATE_PARAM);
		parameters.setCustomParam("pageId", this.getView().getPageId());
		parameters.setCustomParam("operateKey", getOperateKey());
		parameters.setCustomParam("operateName", this.getOperateName().getLocaleValue());
		parameters.setCustomParam("entityId", realEntity);
		parameters.setCustomParam("isSelectNoData", "false");
		parameters.setCustomParam("hide_bill_range", "true");

		parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), FormConstant.FAH_EVT_CREATE_PARAM));
		this.getView().showForm(parameters);
	}

	/**
	 * Only the FAH_EVT_CREATE_PARAM action with a Map return is handled; any other return is only
	 * logged.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		logger.info("buildEventData_BuildEventAndXLA,ActionId:{}, returnData: {}", closedCallBackEvent.getActionId(), returnData);
		switch(closedCallBackEvent.getActionId()) {
			case FormConstant.FAH_EVT_CREATE_PARAM:
				if (!(returnData instanceof Map)) {
					break;
				}

				Map<String, String> returnDataMap = (Map<String, String>) returnData;
				String pageId = returnDataMap.get(BuildVoucherServiceParamConstants.SubmitPopWin_PageId);
				// The callback reads the original view from the session by the page ID
				// round-tripped through the form, so notifications and list selections refer to
				// that view.
				IFormView view = SessionManager.getCurrent().getView(pageId);
				String entityId = returnDataMap.get(BuildVoucherServiceParamConstants.SubmitPopWin_EntityId);
				// "1" in radiogroup_bill selects the chosen-bills mode; any other value means a
				// custom range.
				boolean isSelectedBills = "1".equals(returnDataMap.get("radiogroup_bill"));

				// Looks up the date field (item1) and organisation field (item2) of this bill
				// type, which the range query and the org lookup need.
				Map<String, Tuple<String, String>> dateOrgFieldMap =
						EventGenTaskUtils.getDateOrgFiledByBillTypes(Collections.singleton(entityId));
				// 日期字段
				String dateField = dateOrgFieldMap.get(entityId).item1;
				// 组织字段
				String orgField = dateOrgFieldMap.get(entityId).item2;

				Set<Long> selectedBillIds;
				Collection<Long> orgPkSet;
				if (isSelectedBills) {
					// 选择单据则按所选单据的组织处理
					selectedBillIds = getSelectedBillIds(view);
					// In chosen-bills mode the organisations are taken from the org field of the
					// selected bills rather than from the form.
					orgPkSet = EventGenTaskUtils.getSelectedBillOrgPkSet(entityId, orgField, selectedBillIds);
				} else {
					// 单据范围批量生成 按选择的组织处理
					orgPkSet = JSON.parseArray(returnDataMap.get(
							BuildVoucherServiceParamConstants.SubmitPopWin_Orgs), Long.class);

					// Dates arrive as millisecond strings; Long.parseLong turns, for example,
					// "1000" into a Date one second after the epoch.
					Date startDate = new Date(Long.parseLong(returnDataMap.get(
							BuildVoucherServiceParamConstants.SubmitPopWin_StartDate)));
					Date endDate = new Date(Long.parseLong(returnDataMap.get(
							BuildVoucherServiceParamConstants.SubmitPopWin_EndDate)));
					// 查询匹配到的一笔单据
					List<QFilter> qFilters = new LinkedList<>();
					// The range filter is the listed orgs, an inclusive date range on the date
					// field, and an exact bill status.
					qFilters.add(new QFilter(orgField, "in", orgPkSet));
					qFilters.add(new QFilter(dateField, ">=", startDate));
					qFilters.add(new QFilter(dateField, "<=", endDate));
					qFilters.add(new QFilter("billstatus", "=", returnDataMap.get(
							BuildVoucherServiceParamConstants.SubmitPopWin_BillStatus)));
					// The query asks for at most one primary key. It only proves the range is not
					// empty and gives the operation one bill to run on.
					List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityId, qFilters.toArray(new QFilter[0]), null, 1);
					// With no match, the method shows a notification and returns before any task
					// is created or submitted.
					if (CollectionUtils.isEmpty(pks)) {
						String msg = ResManager.loadKDString("根据自定义范围没有查询到数据",
								"BuildEventAndXLA_11", "bos-ext-fi");
						view.showSuccessNotification(msg);
						break;
					}
					// 查询匹配到一笔单据即可
					selectedBillIds = Collections.singleton((Long) pks.iterator().next());
				}

				// The success message means the job was submitted, not finished. Submission errors
				// are logged and shown as an error notification containing the exception message.
				try {
					dispatchAsync(returnDataMap, selectedBillIds, orgPkSet);
					String msg = ResManager.loadKDString("已提交创建事件任务，请稍后刷新页面或联查事件查看创建结果",
							"BuildEventAndXLA_5", "bos-ext-fi");
					view.showSuccessNotification(msg);
				} catch (Exception e) {
					logger.error("buildEventData_err, submit create event job failed,"
							+ "entityId:{}, ", entityId, e);
					view.showErrorNotification(String.format(ResManager.loadKDString("提交创建事件任务失败。详细信息：%s",
							"BuildEventAndXLA_6", "bos-ext-fi"), e.getMessage()));
				}
				break;
		}
	}

	// 异步调度事件创建
	private void dispatchAsync(Map<String, String> returnDataMap, Collection<Long> selectedBillIds, Collection<Long> orgPkSet) {
		// The mode becomes "3" when radiogroup_op is "3" and "4" otherwise. The mode is stored on
		// the task record and set as the "buildeventmode" variable.
		boolean isSelectedBills = "1".equals(returnDataMap.get("radiogroup_bill"));
		boolean isCreateEvtFinal = "3".equals(returnDataMap.get("radiogroup_op"));
		String entityId = returnDataMap.get(BuildVoucherServiceParamConstants.SubmitPopWin_EntityId);
		String operateKey = returnDataMap.get(BuildVoucherServiceParamConstants.SubmitPopWin_OperateKey);

		String buildEventMode = isCreateEvtFinal ? "3" : "4";
		// 参数变量
		if (null == this.getOption()) {
			// An option is created if absent, so the variables below can always be set.
			this.setOption(OperateOption.create());
		}
		OperateOption option = this.getOption();
		option.setVariableValue("buildeventmode", buildEventMode);
		// One new ID keys the task record, the ID cache key and the "taskid" option variable.
		Long taskId = DB.genLongId("t_fah_request_task");

		// The threshold comes from system config and defaults to 999. For example, 1500 selected
		// IDs are cached and only one is passed, with idsusecache "1"; 500 IDs are passed
		// directly, with "0".
		int buildEvtBillBatchSize = Integer.parseInt(SysParamConfig.get("fah.evt.buildEvtBillBatchSize", "999"));

		Date startDate;
		Date endDate;
		Collection<Long> billIds;
		if (isSelectedBills) {
			startDate = null;
			endDate = null;
			if (selectedBillIds.size() > buildEvtBillBatchSize) {
				// 选择的单据数量较大时，将单据ID临时缓存到分布式缓存，任务处理时从缓存中取
				DistributeSessionlessCache taskStatusCache = CacheFactory.getCommonCacheFactory()
						.getDistributeSessionlessCache("ai");
				// 缓存list
				String billIdsCacheKey = getBillIdsCacheKey(taskId);
				// IDs are stored as strings under cluster:account:BuildEventAndXLA:taskId. Only
				// the first ID in iteration order is then passed to executeOperate, so the
				// operation still has a target.
				taskStatusCache.addList(billIdsCacheKey, transToStr(selectedBillIds));
				logger.info("buildEventData_taskStatusCache.cacheBillIds, billIdsCacheKey: {}, selectedBillIds.size: {}",
						billIdsCacheKey, selectedBillIds.size());

				// 仅传任意一笔单据作为操作参数
				billIds = Collections.singletonList(selectedBillIds.iterator().next());
			} else {
				// 选择数量小 直接传参数即可
				billIds = selectedBillIds;
			}
		} else {
			// In range mode the parsed dates go to the task record, and the raw millisecond
			// strings go to the option variables.
			startDate = new Date(Long.parseLong(returnDataMap.get(
					BuildVoucherServiceParamConstants.SubmitPopWin_StartDate)));
			endDate = new Date(Long.parseLong(returnDataMap.get(
					BuildVoucherServiceParamConstants.SubmitPopWin_EndDate)));
			// 单据范围生成 传入参数框选择的时间范围
			option.setVariableValue("startdate",
					returnDataMap.get(BuildVoucherServiceParamConstants.SubmitPopWin_StartDate));
			option.setVariableValue("enddate",
					returnDataMap.get(BuildVoucherServiceParamConstants.SubmitPopWin_EndDate));
			// Here billIds holds only the single key matched by the range query.
			billIds = selectedBillIds;
		}

		// The task is saved before submission, so any failure the async path or the catch below
		// writes against taskId follows the record's creation. The recorded count is
		// selectedBillIds.size(), which is 1 in range mode.
		saveFahEventGenTask(taskId, entityId, orgPkSet, selectedBillIds, startDate, endDate, buildEventMode);

		option.setVariableValue("taskid", taskId.toString());
		option.setVariableValue("billtypes", JSON.toJSONString(Collections.singleton(entityId)));
		option.setVariableValue("orgs", JSON.toJSONString(orgPkSet));
		// "iscustom" is "0" for chosen bills and "1" for a range.
		option.setVariableValue("iscustom", isSelectedBills ? "0" : "1");
		// This repeats the caching condition above, so the flag is "1" exactly when the IDs were
		// put in the cache.
		option.setVariableValue("idsusecache", isSelectedBills && selectedBillIds.size() > buildEvtBillBatchSize ? "1" : "0");

		try {
			// The lambda captures billIds and option. The operation therefore runs later on a pool
			// thread, with the variables set above.
			ThreadPools.executeOnce(CACHE_KEY_PREFIX, () -> {
				// 异步执行操作
				try {
					OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, entityId,
							billIds.toArray(), option);

					// A non-success result is recorded as the task's failure message without
					// throwing.
					boolean success = operationResult.isSuccess();
					if (!success) {
						FahRequestTaskDao.updateFahRequestTask(taskId, operationResult.getMessage());
					}
				} catch (Exception ex) {
					// 异常时记录任务失败信息
					FahRequestTaskDao.updateFahRequestTask(taskId, ExceptionUtils.getExceptionStackTraceMessage(ex));
					// After the stack trace is recorded, the exception is rethrown to the thread
					// pool.
					throw ex;
				}
			});
		} catch (Exception e) {
			// Submission failures are recorded on the task and rethrown, which reaches
			// closedCallBack's catch and its error notification.
			logger.error("buildEventData_BuildEventAndXLA, submit async task failed, taskId:{}, ", taskId, e);
			FahRequestTaskDao.updateFahRequestTask(taskId, ExceptionUtils.getExceptionStackTraceMessage(e));
			throw e;
		}
	}

	/**
	 * Converts the IDs to strings for the cache list, following the collection's iteration order.
	 */
	private String[] transToStr(Collection<Long> selectedBillIds) {
		return		selectedBillIds.stream().map(
						Object::toString).toArray(String[]::new);
	}

	/**
	 * For example, cluster "c1", account "100" and task 42 give "c1:100:BuildEventAndXLA:42", so
	 * keys are separated by cluster and account.
	 */
	private String getBillIdsCacheKey(Long taskId) {
		RequestContext requestContext = RequestContext.get();
		return new StringBuilder().append(Instance.getClusterName()).append(COLON)
				.append(requestContext.getAccountId()).append(COLON)
				.append(CACHE_KEY_PREFIX).append(COLON).append(taskId).toString();
	}

	// 保存任务记录
	private Long saveFahEventGenTask(Long taskId, String billType, Collection<Long> orgPkSet, Collection<Long> billIds,
									 Date startDate, Date endDate, String buildEventMode) {
		// 同一事务
		try (TXHandle txHandle = TX.required()) {
			// The insert runs in a required transaction. Any exception marks it for rollback
			// before rethrowing, and the method returns the taskId it received.
			try {
				FahRequestTaskDao.createNewRequest(taskId, Collections.singletonList(billType),
						orgPkSet, buildEventMode,
						billIds.size(), startDate, endDate);
			} catch (Exception ex) {
				txHandle.markRollback();
				throw ex;
			}
		}
		return taskId;
	}

	/**
	 * List views contribute their selected rows, and bill views contribute the current model's
	 * key. Only Long keys are kept, duplicates collapse, and any other view yields an empty set.
	 */
	protected Set<Long>  getSelectedBillIds(IFormView view) {
		Set<Long> billIds = new HashSet<>();
		if (view instanceof IListView) {
			IListView listView = (IListView)view;
			for (ListSelectedRow row : listView.getSelectedRows()) {
				if (row.getPrimaryKeyValue() instanceof Long) {
					Long billId = (Long) row.getPrimaryKeyValue();
					billIds.add(billId);
				}
			}
		} else if (view instanceof IBillView) {
			IBillView billView = (IBillView)view;
			IBillModel billModel = (IBillModel) billView.getModel();
			if (billModel.getPKValue() instanceof Long) {
				Long billId = (Long) billModel.getPKValue();
				billIds.add(billId);
			}
		}
		return billIds;
	}

	/**
	 * Always false; in ai_event lists, selection is enforced by the empty-set check in
	 * beforeInvokeOperation instead.
	 */
	public boolean needSelectData() {
		return false;
	}

}
