/*
 * Passes data-change rows for the search object named by searchObjNumber to a remote search-sync
 * service, as either a bulk import or a delta update. preHandle skips any batch whose first row's
 * table differs from its entity's alias and collects every row's key. It calls batchImportData
 * when the first row's type is NEW, there are two or more ids and the entity is the main one;
 * otherwise it calls deltaUpdateDate with all ids. endInit asks the service to reset the index
 * alias after an "insert" load, and the main entity number is fetched remotely once and cached.
 */
package kd.bos.ext.hr.es.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.multientity.MultiEntity;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.es.me.constants.EnumDataChangeType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查询对象同步flexSearch索引的增量和初始化
 */
public class SearchObjESSyncMapper implements Mapper {

	private static final Log LOGGER = LogFactory.getLog(SearchObjESSyncMapper.class);

	/**
	 * When null or empty, preHandle and endInit return at once.
	 */
	private String searchObjNumber;

	/**
	 * Filled by getSearchObjMainEntityNumber; fetched again while it is still empty.
	 */
	private String searchObjMainEntityNumber;

	/**
	 * These Mapper hooks return null or do nothing; sync work happens only in preHandle and
	 * endInit.
	 */
	@Override
	public Map<?, ?> convert2Es(String s, RowInfo rowInfo) {
		return null;
	}

	@Override
	public String getKeyId(RowInfo rowInfo) {
		return null;
	}

	@Override
	public String getIndexName(String s) {
		return null;
	}

	@Override
	public String getESDataType() {
		return null;
	}

	@Override
	public void setRegion(String s) {

	}

	@Override
	public String getFieldStoredName(String s, String s1) {
		return null;
	}

	// 实现流水的处理加工
	@Override
	public List<RowInfo> preHandle(List<RowInfo> list) {
		// Returns null on every path, so no rows are handed back to the caller.
		if( CollectionUtils.isEmpty(list)  || StringUtils.isEmpty(searchObjNumber)) {
			return null;
		}

		RowInfo firstRowInfo = list.get(0);

		if(firstRowInfo == null){
			return null;
		}

		String dataChangeType = firstRowInfo.getType();

		String entityNumber = firstRowInfo.getEntityNumber();
		if(entityNumber == null){
			// Falls back to the main entity, which throws KDBizException when the service returns
			// none.
			entityNumber = getMultiEntity().getMainEntityNumber(null);
		}

		//获取表名与主实体编号是否相同
		String tableName = firstRowInfo.getTable();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		// Rows from a table other than the entity's alias leave the batch unprocessed.
		if (!tableName.equals(dataEntityType.getAlias())){
			return null;
		}

		boolean isBatchImportData = true;
		List<Object> idList = new ArrayList<>(10);
		for (RowInfo row : list) {
			if (isBatchImportData) {
				// 当前的流水变更类型不是新增，则可以认为不是初始化同步的流水
				if (!EnumDataChangeType.NEW.getType().equals(dataChangeType)) {
					isBatchImportData = false;
				}
			}
			idList.add(row.getKeyObject());

		}

		try {
			if (!CollectionUtils.isEmpty(idList)) {
				// The && short-circuits, so the main-entity check and its first remote lookup run
				// only for all-NEW batches with two or more ids; 4 NEW rows on the main entity are
				// bulk imported, while 1 NEW row or any updates go to delta update.
				if (isBatchImportData && idList.size() > 1 && getMultiEntity().isMainEntity(entityNumber)) {
					LOGGER.info("SO_DTS_SYNC batchImportData! searchObjNumber:{}, datachangetype:{}, batch size:{}", searchObjNumber, dataChangeType, idList.size());
					DispatchServiceHelper.invokeBizService("hrmp", "hrss",
							"IHRSSDataSyncService",
							"batchImportData",
							new Object[]{searchObjNumber, idList});
				} else {
					// Only the first id is logged, though all ids are sent.
					LOGGER.info("SO_DTS_SYNC deltaUpdateDate! searchObjNumber:{}, datachangetype:{}, entitynumber:{}, id:{}", searchObjNumber, dataChangeType, entityNumber,idList.get(0));
					DispatchServiceHelper.invokeBizService("hrmp", "hrss",
							"IHRSSDataSyncService", "deltaUpdateDate",
							new Object[]{searchObjNumber, entityNumber, dataChangeType, idList});
				}
			}
		} catch (Exception exc) {
			LOGGER.error("SO_DTS_SYNC importData Exception,searchObjNumber:{}, isBatchImportData{}, error:{}", searchObjNumber, isBatchImportData, exc.getMessage());
			// Any remote failure is logged by its message and rethrown as KDBizException with that
			// message.
			throw new KDBizException(exc.getMessage());
		}
		return null;
	}

	@Override
	public MultiEntity getMultiEntity() {
		return new SearchObjMulEntity();
	}

	@Override
	public void endInit(String opType, String entityNumber) {

		if (StringUtils.isEmpty(searchObjNumber)|| StringUtils.isEmpty(opType)) {
			return;
		}
		// Only an "insert" completion resets the alias; other operation types do nothing.
		if (opType.equals("insert")) {
			LOGGER.info("SO_DTS_SYNC batchImport finish! searchObjNumber:{}, opType:{}, entitynumber:{}", searchObjNumber, opType, entityNumber);
			DispatchServiceHelper.invokeBizService("hrmp", "hrss", "IHRSSDataSyncService", "resetEsIndexAlias", new Object[]{searchObjNumber});
		}
	}

	/**
	 * Both methods read the outer mapper's cached number and throw KDBizException when it is
	 * empty.
	 */
	class SearchObjMulEntity implements MultiEntity {

		@Override
		public String getMainEntityNumber(String entityNumber) {
			String mainEntityNumber = getSearchObjMainEntityNumber();
			if(StringUtils.isEmpty(mainEntityNumber)){
				throw new KDBizException("mainEntityNumber error");
			}
			return mainEntityNumber;
		}

		@Override
		public boolean isMainEntity(String entityNumber) {
			String mainEntityNumber = getSearchObjMainEntityNumber();
			if(StringUtils.isEmpty(mainEntityNumber)){
				throw new KDBizException("mainEntityNumber error");
			}
			return entityNumber.equals(mainEntityNumber);
		}
	}

	/**
	 * Passes the current searchObjNumber to the remote query and keeps the result only when it is
	 * non-empty.
	 */
	public String getSearchObjMainEntityNumber(){
		if(StringUtils.isEmpty(searchObjMainEntityNumber)){
			searchObjMainEntityNumber = (String) DispatchServiceHelper.invokeBizService("hrmp", "hrss",
					"IHRSSService", "querySearchObjMainEntity",new Object[]{searchObjNumber});
		}
		return searchObjMainEntityNumber;
	}
}
