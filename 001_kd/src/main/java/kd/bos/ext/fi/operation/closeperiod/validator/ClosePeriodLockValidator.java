/*
 * Requests a close-period mutex for every data entity in one batch under the group
 * "<appNumber>_closeperiod". An entity whose lock is granted has its pk added to the list passed
 * in at construction. An entity whose lock is not granted gets a fatal "closing in progress"
 * error. If the batch request throws an IOException, every entity gets a fatal lock-failure error
 * and the exception is logged.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.util.StringUtils;

/**
 * 账簿加互斥锁校验
 */
public class ClosePeriodLockValidator extends AbstractClosePeriodValidator {
	private static final Log LOG = LogFactory.getLog(ClosePeriodLockValidator.class);
	private final List<String> lockedDataList;

	public ClosePeriodLockValidator(List<String> lockedDataList) {
		this.lockedDataList = lockedDataList;
	}

	@Override
	public void doValidate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		List<Map<String, Object>> requireList = Arrays.stream(extendedDataEntities)
				.map(x -> buildRequireParam(x.getBillPkId())).collect(Collectors.toList());
		String orgProp = this.getBookRegisterInfo().getOrgFieldOnCloseEntity();
		String bookTypeProp = this.getBookRegisterInfo().getBookTypeFieldOnCloseEntity();
		// try-with-resources closes the DataMutex handle on exit, on both success and failure.
		try (DataMutex dataMutex = DataMutex.create()) {
			Map<String, Boolean> lockResult = dataMutex.batchrequire(requireList);
			for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
				// The lock result is keyed by the string form of the bill pk; a missing entry is
				// treated as not acquired.
				Boolean required = lockResult.getOrDefault(String.valueOf(extendedDataEntity.getBillPkId()), false);
				if (!required) {
					long orgId = extendedDataEntity.getDataEntity().getLong(orgProp + ".id");
					long bookTypeId = StringUtils.isEmpty(bookTypeProp) ? 0
							: extendedDataEntity.getDataEntity().getLong(bookTypeProp + ".id");
					// The org and book-type key is computed only here, so that the failure is
					// recorded against the same key the other validators use.
					this.addFlatError(extendedDataEntity, orgId, bookTypeId,
							ResManager.loadKDString("当前组织正在结账中", "ClosePeriodLockValidator_0", "bos-ext-fi"));
				} else {
					lockedDataList.add(String.valueOf(extendedDataEntity.getBillPkId()));
				}
			}
		} catch (IOException e) {
			// The batch failed as a whole, so no entity is known to be locked, and none is added
			// to lockedDataList.
			for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
				long orgId = extendedDataEntity.getDataEntity().getLong(orgProp + ".id");
				long bookTypeId = StringUtils.isEmpty(bookTypeProp) ? 0
						: extendedDataEntity.getDataEntity().getLong(bookTypeProp + ".id");
				this.addFlatError(extendedDataEntity, orgId, bookTypeId,
						ResManager.loadKDString("申请结账互斥锁失败，请查看日志", "ClosePeriodLockValidator_1", "bos-ext-fi"));
			}
			LOG.error("ClosePeriod require lock failed.", e);
		}
	}

	/**
	 * Builds one lock request. The bill pk serves as both the data object id and the number. The
	 * entity key and operation key come from the book registration, so one lock covers a single
	 * book's close operation.
	 */
	private Map<String, Object> buildRequireParam(Object bookId) {
		Map<String, Object> requireParam = new HashMap<>(16);
		requireParam.put("dataObjId", bookId.toString());
		requireParam.put("dataObjNumber", bookId.toString());
		// The group is per app, so a lock is named by this app's prefix plus the bill pk.
		requireParam.put("groupId", this.getAppNumber() + "_closeperiod");
		requireParam.put("entityKey", this.getBookRegisterInfo().getCloseEntityOfCloseOp());
		requireParam.put("operationKey", this.getBookRegisterInfo().getCloseOperationKey());
		// Requests a strict lock, with modification not ignored and intent locks off.
		requireParam.put("isStrict", true);
		requireParam.put("ignoreModify", false);
		requireParam.put("callSource", "default");
		requireParam.put("isOpenIntentLocks", false);
		return requireParam;
	}

}
