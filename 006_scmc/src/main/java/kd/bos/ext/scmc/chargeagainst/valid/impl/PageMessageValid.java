/*
 * Checks each bill in a charge-against: the current user must hold the charge-against permission
 * in the bill's main organization, and the requested book date must not be earlier than the bill's
 * own book date or the charge-against date. build stores the operation option and the model-field
 * cache, and validate runs both checks bill by bill, throwing KDBizException on the first failure.
 */
package kd.bos.ext.scmc.chargeagainst.valid.impl;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.chargeagainst.util.CaModelFieldCaChe;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.ext.scmc.chargeagainst.util.DateUtils;
import kd.bos.ext.scmc.chargeagainst.valid.CaValida;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 校验冲销操作权限及记账日期
 */
public class PageMessageValid implements CaValida {

	private OperateOption option;

	/**
	 * 模块字段统一管理
	 */
	private CaModelFieldCaChe modelField;

	private static final String CA_PERMISS = "/NCNJ/321ENR";

	public static PageMessageValid build(OperateOption option, CaModelFieldCaChe modelField) {
		PageMessageValid valid = new PageMessageValid();
		valid.setOption(option);
		valid.setModelField(modelField);
		return valid;
	}

	@Override
	public void validate(List<DynamicObject> dataEntityList) {
		for (DynamicObject dataEntity : dataEntityList) {
			checkBillPageMessage(dataEntity);
		}
	}

	/**
	 * 校验当前用户在单据主组织下的冲销功能权限
	 * 
	 * @param dataEntity void
	 */

	private void checkBillPageMessage(DynamicObject dataEntity) {
		// The app id and the main-organization field come from the bill entity type; the
		// organization stored in that field supplies the org id for the permission check.
		String appId = ((BillEntityType) dataEntity.getDataEntityType()).getAppId();
		String orgKey = ((BillEntityType) dataEntity.getDataEntityType()).getMainOrg();
		DynamicObject orgId = dataEntity.getDynamicObject(orgKey);
		String billNumber = dataEntity.getDataEntityType().getName();
		String billName = dataEntity.getDataEntityType().getDisplayName().getLocaleValue();
		int isHavePerm = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
				(Long) orgId.getPkValue(), appId, billNumber, CA_PERMISS);
		// Only a result of exactly 1 counts as granted.
		if (isHavePerm != 1) {
			throw new KDBizException(String
					.format(ResManager.loadKDString("您没有%s的“冲销”操作的功能权限。", "ChargeAgainstValid_0", "bos-ext-scmc"),
							billName));
		}
		// 校验记账日期是否符合条件
		checkBookData(dataEntity);
	}

	private void checkBookData(DynamicObject dataEntity) {
		String billNumber = dataEntity.getDataEntityType().getName();
		String bookDataTime = option.getVariableValue("bookDate", null);
		String caDataTime = option.getVariableValue("cadate", null);
		// Both option variables are required; if either is absent, the date checks are skipped.
		if (bookDataTime == null || caDataTime == null) {
			return;
		}
		// Both variables hold epoch milliseconds as strings.
		Date bookData = new Date(Long.parseLong(bookDataTime));
		Date caData = new Date(Long.parseLong(caDataTime));
		String bookDateField = modelField.getCaModelField(billNumber).getBookDate();
		Date date = dataEntity.getDate(bookDateField);
		Date dealDate = DateUtils.getDayStartTime(date);
		// Throws when the bill's book date, after DateUtils.getDayStartTime, is later than the
		// requested book date; a null result skips this check.
		if ((dealDate != null) && (dealDate.compareTo(bookData) > 0)) {
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("当前记账日期[%s]小于源单记账日期[%s]，冲销失败，请修改记账日期。", "ChargeAgainstValid_16",
									"bos-ext-scmc"),
					CommonUtil.getDateString(bookData), CommonUtil.getDateString(dealDate)));
		}
		// caData is compared without truncation, so a charge-against date later than the requested
		// book date fails even when both fall on the same day.
		if (caData.compareTo(bookData) > 0) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("当前记账日期[%s]小于冲销日期[%s]，冲销失败，请修改记账日期。",
							"ChargeAgainstValid_17", "bos-ext-scmc"), CommonUtil.getDateString(bookData),
							CommonUtil.getDateString(caData)));
		}

	}

	private void setOption(OperateOption option) {
		this.option = option;
	}

	private void setModelField(CaModelFieldCaChe modelField) {
		this.modelField = modelField;
	}

}
