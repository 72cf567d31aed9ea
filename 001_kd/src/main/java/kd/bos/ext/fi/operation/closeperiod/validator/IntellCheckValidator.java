/*
 * Checks, for each book being closed, that the business system reconciles with the general ledger
 * for the period to close, and records a success or failure item per organisation and book type.
 * The period comes from a close data table passed in by the caller, keyed by organisation id and
 * book type id; books without an entry are skipped. The check dispatches to a remote
 * reconciliation service, and a KDBizException from that call becomes a failed item. When the app
 * number is gl the validator does nothing.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 智能检查校验：业务系统结账时与总账期末对账（总账自身不对账），对账不平的账簿不能结账
 */
public class IntellCheckValidator extends AbstractClosePeriodValidator {
	/**
	 * Error code that, when carried by the service's exception, makes the failure item link to the
	 * frm_reconciliation_rst_fst form instead of showing the exception message.
	 */
	private static final String FAIL = "2";
	private static final String ICON = "/icons/pc/entrance/zz_pztx_48_48.png";
	private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

	public IntellCheckValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
		this.closeDataTable = closeDataTable;
	}

	@Override
	public void doValidate() {
		if ("gl".equalsIgnoreCase(this.getAppNumber())) {
			return;
		}
		String orgProp = this.getBookRegisterInfo().getOrgFieldOnCloseEntity();
		String bookTypeProp = this.getBookRegisterInfo().getBookTypeFieldOnCloseEntity();
		String checkItem = ResManager.loadKDString("期末对账检查", "ClosePeriodOp_29", "bos-ext-fi");
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject data = dataEntity.getDataEntity();
			long orgId = data.getLong(orgProp + ".id");
			// When the close entity has no book type field, lookups use 0 as the book type key.
			long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ? data.getLong(bookTypeProp + ".id") : 0;
			ClosePeriodService.CloseData closeData = this.closeDataTable.get(orgId, bookTypeId);
			if (closeData == null) {
				continue;
			}
			// Parameters go to the service as one JSON string; init is always false here.
			Map<String, Object> param = new HashMap<>(5);
			param.put("periodId", closeData.getClosePeriodId());
			param.put("appNumber", this.getAppNumber());
			param.put("bizBookId", dataEntity.getBillPkId());
			param.put("orgId", orgId);
			param.put("init", false);
			try {
				// A normal return counts as balanced and records a success item; any exception
				// other than KDBizException propagates out of doValidate.
				DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute",
						JSONObject.toJSONString(param));
				this.recordItemResult(orgId, bookTypeId, CloseCheckItemResult.buildSuccess(checkItem, checkItem, ICON, null, null));
			} catch (KDBizException e) {
				String title = ResManager.loadKDString("本期与总账对账不平", "ClosePeriodOp_28", "bos-ext-fi");
				// Example: error code "2" gives a failure whose title and description are both the
				// mismatch text, plus the link form; any other code, or no code, uses the
				// exception message as the description. The first exception argument, if any,
				// becomes the result payload.
				boolean fail = e.getErrorCode() != null && FAIL.equals(e.getErrorCode().getCode());
				String result = e.getArgs().length > 0 ? String.valueOf(e.getArgs()[0]) : null;
				this.addCheckItemResult(dataEntity, orgId, bookTypeId, fail
						? CloseCheckItemResult.buildFailed(title, title, ICON, "frm_reconciliation_rst_fst", result)
						: CloseCheckItemResult.buildFailed(title, e.getMessage(), ICON, null, result));
			}
		}
	}
}
