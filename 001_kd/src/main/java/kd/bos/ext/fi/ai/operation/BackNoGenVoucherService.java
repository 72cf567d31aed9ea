/*
 * Cancels the "do not generate voucher" mark on the selected bills. The validator rejects bills
 * that already have a voucher and bills that are not in the no-voucher set, looking both up once
 * for the whole batch. executeOperate first checks that the bill type's blacklist table exists; if
 * it does not, it records a warning and fails. Otherwise it deletes the bills' rows from the
 * alias's _dapn table and inserts rows into the _dapw table, in one transaction, but inserts only
 * for bills whose status is 'C' or later. addDefaultValidator sets billType, route and tableName,
 * and executeOperate reads them, so addDefaultValidator must run first.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.service.operation.EntityOperateService;

public class BackNoGenVoucherService extends EntityOperateService {

	/** 单据类型 */
	private String billType;
	/**
	 * Set in addDefaultValidator; null until then, and executeOperate passes it to every DB call.
	 */
	private DBRoute route;
	/**
	 * The entity alias, used both as a table name and as the prefix for the _dapn and _dapw
	 * tables.
	 */
	private String tableName;

	/**
	 * executeOperate reads "id" from each entity, so it must be loaded here.
	 */
	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		/** "根据单据pk ID 作为条件"*/
		fieldKeys.add("id");
		super.preparePropertys(fieldKeys);
	}
	
	@Override
	protected void addDefaultValidator(List<AbstractValidator> validators) {
		billType = this.billEntityType.getName();
		route = DBRoute.of(this.billEntityType.getDBRouteKey());
		tableName = this.billEntityType.getAlias();
		validators.add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] exDatas = getDataEntities();
				List<ExtendedDataEntity> list = Arrays.asList(exDatas);
				List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
				// Both sets are built from one query each, so the per-bill checks below are
				// lookups.
				Set<Long> inDap = new HashSet<Long>(DapVoucherUtil.getBuildedBill(pkIds, billType));
				Set<Long> inDapn = new HashSet<Long>(DapVoucherUtil.getNogenVch(route, pkIds, tableName));
				for (ExtendedDataEntity exData : exDatas) {
					Long tempId = (Long) exData.getBillPkId();
					// The else means a bill that already has a voucher gets only this message,
					// even if it is also missing from the no-voucher set.
					if (inDap.contains(tempId)) {
						this.addMessage(exData, ResManager.loadKDString("已生成凭证，无需再设置取消不生成凭证。",
								"NoGenVoucherService_2", "bos-ext-fi"), ErrorLevel.Error);
					} else if (!inDapn.contains(tempId)) {
						this.addMessage(exData, ResManager.loadKDString("未设置不生成凭证，不能取消不生成。",
								"NoGenVoucherService_3", "bos-ext-fi"), ErrorLevel.Error);
					}
				}
			}
		});
		super.addDefaultValidator(validators);
	}

	/**
	 * Keeps only the insert rows whose bill has fbillstatus >= 'C'. For example, bills 1, 2 and 3
	 * where only 2 has status 'C' return just bill 2's row. Rows come out in query order, not
	 * input order.
	 */
	private List<Object[]> changeParams(Map<Long, Object[]> insertparams, List<Long> params, DBRoute route,
			String tableName) {
		List<Object[]> returnList = new ArrayList<Object[]>(16);
		String joinids = StringUtils.join(params.toArray(), ',');
		String sql = "SELECT fid  from " + tableName + " where fid in (" + joinids + ") and fbillstatus >= 'C';";
		try (DataSet set = DB.queryDataSet("kd.bos.ext.fi.ai.operation.BackNoGenVoucherService", route, sql);) {
			for (Row row : set) {
				long sourceBillid = row.getLong("fid");
				// Every fid returned is one of the ids passed in, so the map holds a row for it.
				returnList.add(insertparams.get(sourceBillid));
			}
		}
		return returnList;
	}

	@Override
	protected void executeOperate(DynamicObject[] dataEntities) {
		int count = dataEntities.length;
		OperationResult result = this.getOperationResult();
		String entityName = this.billEntityType.getName();

		// 获取对应业务单据的黑名单单据
		boolean exitsTable = DB.exitsTable(
				DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(entityName)),
				DapBuildVoucherCommonUtil.getBlackTableName(entityName));
		// 1生成凭证按钮- 1未选择+ 2、单据类型未勾选
		if (!exitsTable) {
			// Returning here skips both the delete and the insert, so no data changes.
			OperateErrorInfo error = new OperateErrorInfo();
			error.setMessage(ResManager.loadKDString("该单据类型的【参与生成凭证】按钮未勾选，请前往凭证模板列表设置。",
					"BuildVoucher_10", "bos-ext-fi"));
			error.setErrorLevel(ErrorLevel.Warning.name());// 提示
			result.getAllErrorInfo().add(error);
			// 标记失败
			result.setSuccess(false);
			return;
		}

		RequestContext.get().getUserId();
		Date date = new Date();
		// One new id per entity; index i pairs insertpkIds[i] with dataEntities[i].
		long[] insertpkIds = DB.genLongIds(tableName + "_dapw", count);
		List<Long> sorceIds = new ArrayList<Long>(count);
		Map<Long, Object[]> insertparams = new HashMap<Long, Object[]>(count);
		for (int i = 0; i < count; i++) {
			Object[] obj = new Object[5];
			long sourceBillId = (Long) dataEntities[i].get("id");
			obj[0] = insertpkIds[i]; // id
			obj[1] = sourceBillId; // fsourcebillid
			// The main org property must be loaded and set, because its id is read directly.
			DynamicObject dynamicObject = (DynamicObject) dataEntities[i].get(this.billEntityType.getMainOrg());
			obj[2] = dynamicObject.getLong("id"); // forgid
			obj[3] = date; // fcreatetime
			obj[4] = dataEntities[i].getDataEntityType().getName();// fbilltype
			// If a source id appears twice, the later row replaces the earlier one.
			insertparams.put(sourceBillId, obj);
			sorceIds.add(sourceBillId);
		}
		List<Object[]> insertList = changeParams(insertparams, sorceIds, route, tableName);
		String joinids = StringUtils.join(sorceIds.toArray(), ',');
		String template = " delete from %s_dapn where fsourcebillid in (%s)";
		String deletesql = String.format(template, tableName, joinids);
		template = "insert into %s_dapw (fid,fsourcebillid,forgid,fcreatetime,fbilltype, foper) values (?,?,?,?,?,'audit')";
		String insertsql = String.format(template, tableName);
		// The delete covers every selected bill, while the insert covers only bills at 'C' or
		// later; both run in one transaction.
		try (TXHandle txHandle = TX.required();) {
			DB.execute(route, deletesql);
			// Skips the batch call when no bill passed the status filter.
			if (insertList.size() > 0) {
				DB.executeBatch(route, insertsql, insertList);
			}
		}
	}

}
