/*
 * Runs the registered close-period check items for each data entity that has CloseData in the
 * shared table filled by BookInitialize. The check executor receives the app id, book type, org,
 * close period and operation id. Every item result is passed to addCheckResultWrapper, which
 * records it and reports failures as errors or suggestions depending on their suggest type.
 * Entities without CloseData get no checks and no message.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 结账检查项校验
 */
public class ClosePeriodCheckItemValidator extends AbstractClosePeriodValidator {
	private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

	public ClosePeriodCheckItemValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
		this.closeDataTable = closeDataTable;
	}

	@Override
	public void doValidate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		String orgProp = this.getBookRegisterInfo().getOrgFieldOnCloseEntity();
		String bookTypeProp = this.getBookRegisterInfo().getBookTypeFieldOnCloseEntity();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 通过账簿表获取账簿及结账期间信息,这里预校验时其实已校验了组织+账簿类型是否合法
			DynamicObject data = dataEntity.getDataEntity();
			long orgId = data.getLong(orgProp + ".id");
			long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ? data.getLong(bookTypeProp + ".id") : 0;
			// Uses the same org/book-type key that BookInitialize writes, so BookInitialize has to
			// run first.
			ClosePeriodService.CloseData closeData = this.closeDataTable.get(orgId, bookTypeId);
			if (closeData != null) {
				// 构造检查执行参数
				CheckItemExecutionParam executionParam = new CheckItemExecutionParam(
						BizAppServiceHelp.getAppIdByAppNumber(this.getAppNumber()),
						StringUtils.isEmpty(bookTypeProp) ? "" : String.valueOf(bookTypeId), orgId,
						closeData.getClosePeriodId(), null, ClosePeriodOption.getOperationId(getOption()));
				CheckExecutionResult result = ClosePeriodCheckExecutor.instance.execute(executionParam);

				for (CheckExecutionResult.CheckResultWrapper checkResultWrapper : result.getItemCheckResultList()) {
					this.addCheckResultWrapper(dataEntity, orgId, bookTypeId, checkResultWrapper);
				}
			}
		}
	}

}
