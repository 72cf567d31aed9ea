/*
 * Base class for close-period validators. initialize resolves the business app number from the
 * operation option, passing in the bill entity's app number. It then loads that app's book
 * registration and opens a result collector tied to the close event id. validate runs the
 * subclass's doValidate only when the validator's in-transaction flag matches the current
 * ClosePeriodContext, and closes the collector in all cases. Subclasses report through the add
 * methods. Each add method records the item result for an org and book type key, and a failed item
 * (check state "0") also becomes a validation message or a suggestion. initialize must run before
 * validate, because the collector is created there.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodContext;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 结账校验抽象类
 */
public abstract class AbstractClosePeriodValidator extends AbstractValidator {
	private static final Log LOG = LogFactory.getLog(AbstractClosePeriodValidator.class);

	private String appNumber;
	private BookRegisterInfo bookRegisterInfo;
	/**
	 * Created in initialize. It is closed and then dropped at the end of validate, so collected
	 * results are flushed once per validate call.
	 */
	private ResultCollector collector;
	/**
	 * Defaults to false, so by default the validator runs only when there is no ClosePeriodContext
	 * or the context is not validating in a transaction.
	 */
	private boolean runInTX = false;
	/**
	 * Null until validate passes the transaction check, then a fresh list sized to the number of
	 * data entities.
	 */
	private List<OperateErrorInfo> suggestions;

	@Override
	public void initialize() {
		super.initialize();
		this.appNumber = ClosePeriodOption.getBizAppNumber(this.getOption(),
				this.getValidateContext().getBillEntityType().getBizAppNumber());
		this.bookRegisterInfo = BookRegisterService.queryByBizApp(this.appNumber);
		this.collector = new ResultCollector(this.getOption(), ClosePeriodOption.getCloseEventId(this.getOption()));
		LOG.info("Close period validator initialize: {},appNum: {}, bookRegisterInfo: {}.", this.getClass().getName(),
				this.appNumber, bookRegisterInfo);
	}

	@Override
	public void validate() {
		try {
			ClosePeriodContext closePeriodContext = ClosePeriodContext.get();
			// A missing context counts as not in a transaction. For example, with runInTX false
			// and no context, doValidate runs; with runInTX true and no context, validate returns.
			boolean validateInTX = closePeriodContext != null && closePeriodContext.isValidateInTX();
			if (validateInTX != this.isRunInTX()) {
				// The early return still passes through finally, so the collector is closed even
				// though nothing was collected.
				return;
			}
			LOG.info("Close period validator start: {}.", this.getClass().getName());
			this.suggestions = new ArrayList<>(this.getDataEntities().length);
			doValidate();
		} finally {
			LOG.info("Close period validator end: {}.", this.getClass().getName());
			if (collector != null) {
				collector.close();
				collector = null;
			}
		}
	}

	public abstract void doValidate();

	public String getAppNumber() {
		return appNumber;
	}

	public BookRegisterInfo getBookRegisterInfo() {
		return bookRegisterInfo;
	}

	public boolean isRunInTX() {
		return runInTX;
	}

	public void setRunInTX(boolean runInTX) {
		this.runInTX = runInTX;
	}

	/**
	 * Uses FatalError and repeats the message as the title.
	 */
	protected void addFlatError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId, String message) {
		this.addError(dataEntity, orgId, bookTypeId, message, message, ErrorLevel.FatalError);
	}

	protected void addError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId, String message) {
		this.addError(dataEntity, orgId, bookTypeId, message, message, ErrorLevel.Error);
	}

	protected void addError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId, String title, String message,
			ErrorLevel errorLevel) {
		CloseCheckItemResult closeCheckItemResult = CloseCheckItemResult.buildFailed(title, message);
		closeCheckItemResult.setErrorLevel(errorLevel);
		this.addCheckItemResult(dataEntity, orgId, bookTypeId, closeCheckItemResult);
	}

	protected void addCheckItemResult(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
			CloseCheckItemResult itemResult) {
		// Every result is recorded, passed ones included; only a failed result (state "0")
		// produces a validation message.
		recordItemResult(orgId, bookTypeId, itemResult);
		if ("0".equals(itemResult.getCheckState())) {
			// When a check item name exists it is used as the message title; otherwise the message
			// is added without a title.
			if (StringUtils.isNotEmpty(itemResult.getCheckItem())) {
				this.addMessage(dataEntity, itemResult.getCheckItem(), itemResult.getMessage(),
						itemResult.getErrorLevel());
			} else {
				this.addMessage(dataEntity, itemResult.getMessage(), itemResult.getErrorLevel());
			}
		}
	}

	/**
	 * 添加建议
	 * 
	 * @param dataEntity
	 * @param itemResult
	 */
	protected void addSuggestion(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
			CloseCheckItemResult itemResult) {
		recordItemResult(orgId, bookTypeId, itemResult);
		// Failed suggestions do not go through addMessage. They are kept as Info-level entries
		// with code SUGGESTION_0001 and the bill pk, and callers read them from getSuggestions.
		if ("0".equals(itemResult.getCheckState())) {
			OperateErrorInfo errorInfo = new OperateErrorInfo(ClosePeriodErrorCode.SUGGESTION_0001.name(),
					ErrorLevel.Info, dataEntity.getBillPkId());
			errorInfo.setTitle(itemResult.getCheckItem());
			errorInfo.setMessage(itemResult.getMessage());
			suggestions.add(errorInfo);
		}
	}

	protected void addCheckResultWrapper(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
			CheckExecutionResult.CheckResultWrapper checkResultWrapper) {
		CloseCheckItemResult itemResult = CloseCheckItemResult.fromCheckResultWrapper(checkResultWrapper);
		// Any suggest type other than SUGGEST_TYPE_ERR, null included, is treated as a suggestion;
		// only the error type is reported as a validation error.
		if (!CheckItemDetail.SUGGEST_TYPE_ERR.equals(checkResultWrapper.getCheckItem().getSuggestType())) {
			addSuggestion(dataEntity, orgId, bookTypeId, itemResult);
		} else {
			addCheckItemResult(dataEntity, orgId, bookTypeId, itemResult);
		}
	}

	/**
	 * 记录结账执行结果
	 * 
	 * @param orgId
	 * @param bookTypeId
	 * @param itemResult
	 */
	protected void recordItemResult(long orgId, long bookTypeId, CloseCheckItemResult itemResult) {
		// The key joins org and book type. For example, org 100 and book type 5 give "100_5",
		// while book type 0 gives "100".
		if (bookTypeId > 0) {
			collector.collect(orgId + "_" + bookTypeId, itemResult);
		} else {
			collector.collect(String.valueOf(orgId), itemResult);
		}
	}

	public List<OperateErrorInfo> getSuggestions() {
		// Before validate has run, callers get an empty list instead of null.
		if (suggestions == null) {
			return Collections.emptyList();
		}
		return suggestions;
	}

	/**
	 * 结账事件执行结果收集器
	 */
	private static class ResultCollector implements AutoCloseable {
		private final Map<String, List<CloseCheckItemResult>> results;
		private final OperateOption operateOption;
		private final String closeEventId;

		public ResultCollector(OperateOption operateOption, String closeEventId) {
			this.operateOption = operateOption;
			this.closeEventId = closeEventId;
			this.results = new HashMap<>();
		}

		public void collect(String resultKey, CloseCheckItemResult result) {
			// A key's list is created on first use; later results for the same key are appended in
			// call order.
			results.computeIfAbsent(resultKey, k -> new ArrayList<>(10)).add(result);
		}

		public void collect(String resultKey, Collection<CloseCheckItemResult> results) {
			this.results.computeIfAbsent(resultKey, k -> new ArrayList<>(10)).addAll(results);
		}

		@Override
		public void close() {
			// A non-empty closeCacheKey option takes precedence, and every group is written under
			// that one key. Otherwise each group is written under the close event id followed by
			// its result key. If neither is set, nothing is written.
			String closeCacheKey = operateOption.getVariableValue("closeCacheKey", "");
			if (StringUtils.isNotEmpty(closeCacheKey)) {
				this.results.forEach((resultKey, resultList) -> ClosePeriodResultServiceHelper
						.recordItemResult(closeCacheKey, resultList));
			} else if (StringUtils.isNotEmpty(closeEventId)) {
				this.results.forEach((resultKey, resultList) -> ClosePeriodResultServiceHelper
						.recordItemResult(closeEventId + resultKey, resultList));
			}
		}
	}

	public enum ClosePeriodErrorCode {
		SUGGESTION_0001
	}
}
