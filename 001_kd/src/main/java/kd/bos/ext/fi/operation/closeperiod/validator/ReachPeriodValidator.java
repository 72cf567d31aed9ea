/*
 * Checks that each book to be closed has ended initialisation and has not reached the target
 * period from the close option, then looks up the next non-adjustment period and stores it on the
 * book's close data. Books are found in a table keyed by organisation id and book type id, with 0
 * when the close entity has no book type field. A failing book gets one flat error and is skipped,
 * so only books passing every check get a next period id.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 结账期间校验：账簿已结束初始化、未达到目标期间，并取得结账后的下一期间
 */
public class ReachPeriodValidator extends AbstractClosePeriodValidator {
	private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

	public ReachPeriodValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
		this.closeDataTable = closeDataTable;
	}

	@Override
	public void doValidate() {
		String orgProp = this.getBookRegisterInfo().getOrgFieldOnCloseEntity();
		String bookTypeProp = this.getBookRegisterInfo().getBookTypeFieldOnCloseEntity();
		// A value of 0 or less means no target period, and the target check below is skipped.
		long reachPeriodId = ClosePeriodOption.getReachPeriodId(this.getOption());
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject data = dataEntity.getDataEntity();
			long orgId = data.getLong(orgProp + ".id");
			long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ? data.getLong(bookTypeProp + ".id") : 0;
			ClosePeriodService.CloseData closeData = this.closeDataTable.get(orgId, bookTypeId);
			// 账簿信息不存在时已由BookInitialize报错
			if (closeData == null) {
				continue;
			}
			BookVO bookVO = closeData.getBookVO();
			if (!bookVO.isEndInit()) {
				this.addFlatError(dataEntity, orgId, bookTypeId,
						ResManager.loadKDString("账簿未结束初始化，不能结账", "ReachPeriodValidator_0", "bos-ext-fi"));
				continue;
			}
			// Period ids are compared directly, relying on ids growing with period order; e.g.
			// closing period 105 with target 105 is rejected, with target 106 it goes on.
			if (reachPeriodId > 0 && closeData.getClosePeriodId() >= reachPeriodId) {
				this.addFlatError(dataEntity, orgId, bookTypeId,
						ResManager.loadKDString("账簿当前期间已达到结账目标期间", "ReachPeriodValidator_1", "bos-ext-fi"));
				continue;
			}
			Long nextPeriodId = getNextPeriodId(bookVO.getPeriodTypeId(), closeData.getClosePeriodId());
			if (nextPeriodId == null) {
				this.addFlatError(dataEntity, orgId, bookTypeId,
						ResManager.loadKDString("下一期间不存在，请先维护会计期间", "ReachPeriodValidator_2", "bos-ext-fi"));
				continue;
			}
			// Set only when all checks pass; a book that got an error leaves this field untouched.
			closeData.setNextPeriodId(nextPeriodId);
		}
	}

	/**
	 * 同一期间类型中，当前期间之后的第一个非调整期间
	 */
	private static Long getNextPeriodId(long periodTypeId, long curPeriodId) {
		// Orders matching periods by id and takes at most one row, which yields the smallest id
		// above the current one within the same period type. No row gives null, which the caller
		// reports as a missing next period.
		QFilter[] filters = new QFilter[] { new QFilter("periodtype.id", "=", periodTypeId),
				new QFilter("id", ">", curPeriodId), new QFilter("isadjustperiod", "=", false) };
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters, "id", 1);
		return periods.isEmpty() ? null : periods.get(0).getLong("id");
	}
}
