/*
 * Resolves the book for each data entity and stores a CloseData for it in the table passed to the
 * constructor, keyed by org id and book type id. Later validators, such as
 * ClosePeriodCheckItemValidator, read this table. Books for all the entities' org ids are fetched
 * in a single query. Entities that already have validation errors are skipped, and an entity whose
 * org and book type have no book gets a fatal error.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.util.StringUtils;

/**
 * 初始化账簿信息
 */
public class BookInitialize extends AbstractClosePeriodValidator {
	private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

	public BookInitialize(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
		this.closeDataTable = closeDataTable;
	}

	@Override
	public void doValidate() {
		// Pk values of every entity that earlier validators have already flagged.
		Set<Object> errorIds = this.getValidateContext().getValidateResults().getValidateErrors().stream()
				.flatMap(x -> x.getAllErrorInfo().stream()).map(OperateInfo::getPkValue).collect(Collectors.toSet());
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		String orgProp = this.getBookRegisterInfo().getOrgFieldOnCloseEntity();
		String bookTypeProp = this.getBookRegisterInfo().getBookTypeFieldOnCloseEntity();
		//批量获取组织&账簿类型
		List<Long> orgIdList = Arrays.stream(dataEntities).map(x -> x.getDataEntity().getLong(orgProp + ".id"))
				.collect(Collectors.toList());
		String appNumber = this.getAppNumber();
		// The result is keyed by org id, then book type id.
		Table<Long, Long, BookVO> bookTable = BookDAOFactory.getBookDAO(appNumber).query(appNumber, orgIdList, null);
		//校验账簿信息
		for (ExtendedDataEntity dataEntity : dataEntities) {
			//单据已经失败
			if (errorIds.contains(dataEntity.getBillPkId())) {
				continue;
			}
			DynamicObject data = dataEntity.getDataEntity();
			long orgId = data.getLong(orgProp + ".id");
			// When no book-type field is registered, the book type is 0, and 0 is also the column
			// key the other validators use for lookups.
			long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ? data.getLong(bookTypeProp + ".id") : 0;
			BookVO bookVO = bookTable.get(orgId, bookTypeId);
			if (bookVO == null) {
				// No CloseData is stored in this case, so the check-item validator later skips
				// this entity.
				this.addFlatError(dataEntity, orgId, bookTypeId,
						ResManager.loadKDString("账簿信息不存在", "BookInitialize_0", "bos-ext-fi"));
			} else {
				ClosePeriodService.CloseData closeData = new ClosePeriodService.CloseData(bookVO);
				this.closeDataTable.put(orgId, bookTypeId, closeData);
			}
		}
	}

}
