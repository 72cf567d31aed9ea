/*
 * Undoes "transfer to next month" for the selected bills by restoring the booking date saved in
 * their transfer records. preparePropertys finds the entity's booking-date property and loads it.
 * The validator rejects bills with no such field, bills with no transfer record, and bills still
 * in an unfinished "transbookdate" distributed transaction. executeOperate restores each bill's
 * old booking date and saves it in a new local transaction. In the same step it registers a
 * BackTransBookdate call carrying the record ids in an EC session, then commits that session after
 * the local transaction closes.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.BookdateRecondsParam;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BackTransBookdateService extends EntityOperateService {
	private static Log logger = LogFactory.getLog(BackTransBookdateService.class);

	/** 单据类型 */
	private String billType;
	/**
	 * Name of the last BookdateProp property found; stays null when the entity has none, which the
	 * validator checks.
	 */
	private String bookdate;

	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		// billType is set here and later used by both the validator and executeOperate.
		this.billType = this.billEntityType.getName();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.billType);
		DataEntityPropertyCollection propertys = mainEntityType.getProperties();
		for (IDataEntityProperty property : propertys) {
			if (property instanceof BookdateProp) {
				this.bookdate = property.getName();
				fieldKeys.add(this.bookdate);
			}
		}
		super.preparePropertys(fieldKeys);
	}

	@Override
	protected void addDefaultValidator(List<AbstractValidator> validators) {
		validators.add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] entities = getDataEntities();
				List<ExtendedDataEntity> list = Arrays.asList(entities);
				List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
				List<String> ids = new ArrayList<>(pkIds.size());
				// 已执行转入下月的单据ID
				Set<Long> inRecondsList = new HashSet<Long>(DapVoucherUtil.getBookdateSourceIds(pkIds, billType));
				for (ExtendedDataEntity entity : entities) {
					Long tempId = (Long) entity.getBillPkId();
					// The two checks are independent, so one bill can get both error messages.
					if (StringUtils.isBlank(bookdate)) {
						this.addMessage(entity, ResManager.loadKDString("该单据没有记账日期类型字段，不能执行取消转入下月操作。", "BackTransBookdateService_1", "bos-ext-fi"),
								ErrorLevel.Error);
					}
					if (!inRecondsList.contains(tempId)) {
						this.addMessage(entity, ResManager.loadKDString("该单据未执行进行转入下月操作。", "BackTransBookdateService_2", "bos-ext-fi"),
								ErrorLevel.Error);
					}
					// String ids are needed because TxCheckUtil works with strings and matches
					// them against getString("id").
					ids.add(tempId.toString());
				}
				// Skips the distributed-transaction lookup when nothing is selected.
				if (!pkIds.isEmpty()) {
					// 状态不能正在进行转入下月操作中
					Set<String> listinTx = new HashSet<>(TxCheckUtil.loadUnfinishedTx("transbookdate", ids));
					if (listinTx != null && listinTx.size() > 0) {
						for (ExtendedDataEntity entity : dataEntities) {
							DynamicObject dataEntity = entity.getDataEntity();
							if (listinTx.contains(dataEntity.getString("id"))) {
								this.addMessage(entity, ResManager.loadKDString("该单据还在分布式中，不能取消转入下月。", "BackTransBookdateService_3", "bos-ext-fi"),
										ErrorLevel.Error);
							}
						}
					}
				}
			}
		});
		super.addDefaultValidator(validators);
	}

	@Override
	protected void executeOperate(DynamicObject[] dataEntities) {
		List<Long> sourcebillids = new ArrayList<Long>(dataEntities.length);
		List<Long> ids = new ArrayList<Long>(dataEntities.length);
		List<String> sourcebillidStrings = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntitie : dataEntities) {
			sourcebillids.add(dataEntitie.getLong("id"));
			sourcebillidStrings.add(dataEntitie.getString("id"));
		}
		// Each record map holds "sourcebillid", the record "id" and "oldbookdate".
		List<HashMap<String, Object>> indexLists = DapVoucherUtil.getBookdateReconds(sourcebillids, billType);
		for (int i = 0; i < dataEntities.length; i++) {
			Long id = dataEntities[i].getLong("id");
			boolean flag = true;
			for (HashMap<String, Object> map : indexLists) {
				// equals only matches when the map holds sourcebillid as a Long.
				if (id.equals(map.get("sourcebillid"))) {
					ids.add((Long) map.get("id"));
					dataEntities[i].set(this.bookdate, map.get("oldbookdate"));
					flag = false;
				}
				// Stops at the first match, so a bill with records A then B uses only A's id and
				// old date.
				if (!flag) {
					break;
				}
			}
		}
		// Created outside the try so that commit can run after the local transaction closes.
		ECSession ecSession = DtxFactory.createEC("backtrans_bookdate");
		ecSession.setDbRoute(DBRoute.of("fi"));
		// requiresNew makes the save independent of any transaction the caller holds.
		try (TXHandle txHandle = TX.requiresNew();) {
			try {
				ecSession.setBusinessType("transbookdate");
				// The bill id strings registered here are what the validator later finds through
				// loadUnfinishedTx("transbookdate").
				ecSession.setBusinessInfo(sourcebillidStrings);
				ecSession.begin();
				String cloudId = "fi";
				String appId = "ai";
				BookdateRecondsParam param = new BookdateRecondsParam();
				param.setOperation(VoucherOperation.BackTransBookdate);
				param.setMap(null);
				param.setList(ids);
				ecSession.register(cloudId, appId, "TransbookdateUtilService", param, null, sourcebillidStrings);
				// Persists the restored booking dates.
				SaveServiceHelper.save(dataEntities);
			} catch (Throwable e1) {
				// Discards the local save; a failed EC rollback is only logged, so the original
				// error e1 is still the one rethrown.
				txHandle.markRollback();
				try {
					ecSession.rollback();
				} catch (Exception e) {
					logger.error("tcc rollback error.", e);
				}
				throw e1;
			}
		}
		// Runs after the local transaction has committed; a commit failure is only logged and the
		// operation still returns normally.
		try {
			ecSession.commit();
		} catch (Exception e) {
			logger.error("tcc commit error.", e);
		}
	}

}
