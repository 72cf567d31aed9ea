/*
 * Feeds data-change rows for the query entity named by multientityname into an HR search index,
 * and finishes an initial load by repointing the index alias. preHandle reads the table of the
 * first row in a batch and skips the batch if that table fails a name check. It collects every
 * row's key and sends the ids to a bulk importer or to an incremental processor, depending on the
 * first row's change type and on the batch size. endInit, on an "insert" completion, moves the
 * alias to the current version's index, reports the import to a remote service and queues index
 * deletion on the shared executor. The nested MultiEntity resolves the main entity from the
 * query's metadata.
 */
package kd.bos.ext.hr.es.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.multientity.MultiEntity;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.es.api.common.util.EsCommonUtils;
import kd.bos.ext.hr.es.api.storage.EsStorage;
import kd.bos.ext.hr.es.me.common.EsStrageBaseHelper;
import kd.bos.ext.hr.es.me.constants.EnumDataChangeType;
import kd.bos.ext.hr.es.me.dao.EntityEsConfigService;
import kd.bos.ext.hr.es.me.importdata.IEsBatchImportData;
import kd.bos.ext.hr.es.me.importdata.IEsIncrementDataProcess;
import kd.bos.ext.hr.es.me.importdata.impl.EsBatchImportData;
import kd.bos.ext.hr.es.me.importdata.impl.EsIncrementDataProcess;
import kd.bos.ext.hr.es.me.utils.AsynDeleteIndex;
import kd.bos.ext.hr.exception.ExtHrErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections.CollectionUtils;

/**
 * ES公共mapper
 */
public class EsCommonMapper implements Mapper {

	/**
	 * Static, so every mapper instance shares one pool; endInit hands it the index-deletion task
	 * so the caller does not wait for that work.
	 */
	protected static ExecutorService executorService  = ThreadPools.newCachedExecutorService("EsCommonMapper-DeleteIndex-Thread", 1,2);

	private static final Log logger = LogFactory.getLog(EsCommonMapper.class);

	/**
	 * When null or empty, both preHandle and endInit return at once without doing any work.
	 */
	private String multientityname;
	
	/**
	 * These Mapper hooks return null or do nothing; all indexing in this class happens as side
	 * effects of preHandle and endInit.
	 */
	@Override
	public Map<?, ?> convert2Es(String arg0, RowInfo arg1) {
		return null;
	}

    /**
     * ES获取ES存储的数据类型
     * @return
     */
	@Override
	public String getESDataType() {
		return null;
	}

    /**
     * 获取ES存储的字段名称
     * @param multiEntityNumber
     * @param entityNumber
     * @return
     */
	@Override
	public String getFieldStoredName(String multiEntityNumber, String entityNumber) {
		return null;
	}

    /**
     * 实现预处理
     * @param list
     * @return
     */
	@Override
	public List<RowInfo> preHandle(List<RowInfo> list) {
		// Returns null on every path, including success, so no rows are handed back to the caller.
		if(CollectionUtils.isEmpty(list)  || StringUtils.isEmpty(multientityname)) {
			return null;
		}

        RowInfo firstRowInfo = list.get(0);
        if(firstRowInfo == null){
            return null;
        }

        // The first row's table stands for the whole batch.
        String tableName = firstRowInfo.getTable();
        int length = tableName.length();
        // For names longer than three characters, the second-to-last character is tested; for
        // example "t_abc_x" has "_" there, so that batch is skipped.
        if (length > 3) {
            String strSymbol = tableName.substring(length - 2, length - 1);
            if("_".equals(strSymbol)){
                return null;
            }
        }
		// Only the first row's change type is read; the loop below tests this same value for each
		// row, so a non-NEW first row marks the whole batch as incremental.
		String dataChangeType = firstRowInfo.getType();

        String entityNumber = firstRowInfo.getEntityNumber();
        if(entityNumber == null){
            // Without an entity number on the row, falls back to the query's main entity, which is
            // null when no form matches multientityname.
            entityNumber = getMultiEntity().getMainEntityNumber(null);
        }

        boolean isBatchImportData = true;
		List<Object> idList = new ArrayList<>();
		for (RowInfo row : list) {
			if (isBatchImportData) {
				// 当前的流水变更类型不是新增，则可以认为不是初始化同步的流水
				if (!EnumDataChangeType.NEW.getType().equals(dataChangeType)) {
					isBatchImportData = false;
				}
			}
			idList.add(row.getKeyObject());
		}

		if (CollectionUtils.isEmpty(idList)) {
			return null;
		}
		
		try {
			// Turns off cached loading of referenced base data during the import; the finally
			// block turns it back on even if the import throws.
			CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
			// 初始化全部数据同步，使用批量导入
			if (isBatchImportData && idList.size() > 1) {
				IEsBatchImportData esBatchImportData = EsBatchImportData.getInstance();
				esBatchImportData.batchImportData(multientityname, idList);
				logger.info("Batch import data success! query entity name:{}, data change type:{}, batch size:{}", multientityname,
						dataChangeType, idList.size());
			}
			// 增量更新数据，使用设置设置来抓取数据
			else {
				IEsIncrementDataProcess esIncrementDataProcess = EsIncrementDataProcess.getInstance();
				esIncrementDataProcess.proccessMessageToEs(multientityname, entityNumber, dataChangeType, idList);
				// Only the first id is logged, though the whole list is processed.
				logger.info("Increment import data success! query entity name:{}, data change type:{}, entity number:{}, id:{}", multientityname,
						dataChangeType, entityNumber, idList.get(0));
			}
		} finally {
			CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
		}
		
		return null;
	}

	@Override
	public String getKeyId(RowInfo arg0) {
		return null;
	}

	@Override
	public String getIndexName(String arg0) {
		return null;
	}

	@Override
	public void setRegion(String arg0) {
		
	}

	/**
	 * 获取Mapper适配的查询主对象编码
	 */
	@Override
	public MultiEntity getMultiEntity() {
		return new MyMultiEntity();
	}

    /**
     * 初始化结束调用
     * @param dataChangeType
     * @param entityNumber
     */
	@Override
	public void endInit(String dataChangeType, String entityNumber) {
		if(StringUtils.isEmpty(multientityname) || StringUtils.isEmpty(dataChangeType)){
			return;
		}

		// Only an "insert" completion switches aliases; other change types return without action.
		if(dataChangeType.equals("insert")){
			EsStorage storage = EsStrageBaseHelper.init();
			String aliasName = EsCommonUtils.getIndexAliasName("hr", multientityname);
			DynamicObject dyReleaseInfo = EntityEsConfigService.getEsSyncSchemeConfig(multientityname);
			// The version from the sync scheme config selects the index name, and the alias is
			// then moved onto that index; these steps run outside the try below, so their failures
			// propagate unwrapped.
			int version = dyReleaseInfo.getInt("version");
			String indexName = EsCommonUtils.getIndexName("hr", multientityname, version);
			storage.removeAndAddAliases(indexName, aliasName);
            String msg = "";
            String appId = "hrcs";
            String serviceName = "IHBSSEsReleaseStatusService";
            String methodName = "esDataImproted";
            String cloudId = "hrmp";
            try {
                // The remote call runs in a new transaction, which the try-with-resources closes
                // before the success log.
                try(TXHandle handle  = TX.requiresNew()){
                    msg = (String) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{multientityname});
                }
                logger.info("Invoke RPC service success! cloudId:{},appId:{},serviceName:{}, methodName:{} ,parameter:{},error message:{}",
                        cloudId, appId, serviceName,methodName,multientityname, msg);

                String indexPrefix = EsCommonUtils.getIndexAliasName("hr", multientityname);
                // Queues deletion for the alias prefix and this version on the shared executor and
                // returns without waiting for it.
                executorService.execute(ThreadLifeCycleManager.wrapRunnable(new AsynDeleteIndex(storage, indexPrefix, version)));
                logger.info("delete index {}",indexPrefix + version);

            } catch (Exception e) {
                logger.error("Invoke RPC service error! cloudId:{},appId:{},serviceName:{}, methodName:{} ,parameter:{},error message:{}",
                        cloudId, appId, serviceName,methodName,multientityname, msg);
                // A failure in the remote call or in queuing the deletion is rethrown as a
                // KDException after the alias has already moved.
                throw new KDException(ExtHrErrorCode.extHrException, new Object[] {"invoke RPC service error!"});
            }
		}
	}
	
	/**
	 * Reads the outer mapper's multientityname on each call, so results follow that field's
	 * current value.
	 */
	class MyMultiEntity implements MultiEntity {
		@Override
		public String getMainEntityNumber(String special) {
			// Returns null when no form is registered under the query number; otherwise it reads
			// the entity metadata and takes the root, cast to QueryEntity, as the main entity.
			String queryFormId = MetadataDao.getIdByNumber(multientityname, MetaCategory.Form);
			if(StringUtils.isEmpty(queryFormId)) {
				return null;
			}

			EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
			QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
			return queryEntity.getEntityName();
		}

		@Override
		public boolean isMainEntity(String special) {
			// An empty number is never the main entity; any other number is compared with the
			// resolved name, and a null resolution gives false.
			if(StringUtils.isEmpty(special)){
				return false;
			}
			if(special.equals(getMainEntityNumber(special))){
				return true;
			}
			return false;
		}
	}

}
