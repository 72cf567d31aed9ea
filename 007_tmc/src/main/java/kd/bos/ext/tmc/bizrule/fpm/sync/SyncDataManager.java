/*
 * Reads and writes per-record sync status rows for one entity, through the shared
 * SyncTableManager, in a table chosen by the entity's DB route key and alias. getSyncInfo answers
 * ids from an optional in-memory map and queries only the ids it lacks, which querySyncData then
 * adds to the map. syncStatus creates the table first, then inserts rows for new ids and moves
 * existing rows from a prior status to the target one.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class SyncDataManager {
	
	private MainEntityType entityType;
	private SyncTableManager tableMgr;

	/**
	 * Stays null when caching is off, so every access is guarded by enableCache.
	 */
	private Map<Long, SyncData> cache;
	private boolean enableCache;
	
	public SyncDataManager(String entityType) {
		this(entityType, true);
	}
	
	public SyncDataManager(String entityType, boolean enableCache) {
		this.entityType = EntityMetadataCache.getDataEntityType(entityType);
		this.tableMgr = SyncTableManager.getInstance();
		
		if (enableCache) {
			this.cache = new HashMap<>();
			this.enableCache = true;
		}
	}
	
	/**
	 * Returns cached hits in request order, followed by freshly queried rows; an id with no stored
	 * row is simply absent from the result.
	 */
	public List<SyncData> getSyncInfo(List<Long> idList) {
		if (idList == null || idList.size() == 0) {
			return new ArrayList<>(0);
		}
		
		List<SyncData> syncDataList = new ArrayList<>(idList.size());
		if (enableCache) {
			// For example, with ids [1,2,3] and only 2 cached, 2 is returned from the map and only
			// [1,3] is queried.
			Set<Long> requestIdSet = new HashSet<>(idList);
			Set<Long> cachedIdSet = cache.keySet();
			// 排除已经存在缓存中的id
			requestIdSet.removeAll(cachedIdSet);
			
			// 直接从缓存中获取
			for (Long dataId : idList) {				
				SyncData syncData = cache.get(dataId);
				if (syncData != null) {
					syncDataList.add(syncData);
				}
			}
			
			// 读取不存在的同步数据
			if (requestIdSet.size() > 0) {
				syncDataList.addAll(querySyncData(new ArrayList<>(requestIdSet)));
			}			
		} else {
			syncDataList.addAll(querySyncData(idList));
		}
		return syncDataList;
	}
	
	private List<SyncData> querySyncData(List<Long> idList) {
		String routeKey = entityType.getDBRouteKey();
		String tableName = entityType.getAlias();
		
		List<SyncData> syncDataList = tableMgr.querySyncData(routeKey, tableName, idList);
		if (enableCache) {
			for (SyncData syncData : syncDataList) {
				cache.put(syncData.getId(), syncData);
			}
		}
		return syncDataList;
	}

	public List<SyncData> getDiscardIdList() {
		String routeKey = entityType.getDBRouteKey();
		String tableName = entityType.getAlias();
		return tableMgr.queryDiscardInfo(routeKey, tableName);						
	}
			
	public void syncStatus(List<SyncData> dataList, int status) {
		String routeKey = entityType.getDBRouteKey();
		String tableName = entityType.getAlias();
		tableMgr.initTable(routeKey, tableName);

		// For example, target FINISH_SYNC with ids {1,2} where only 2 has a row: 1 is inserted as
		// FINISH_SYNC and 2 is moved from WAIT_SYNC to FINISH_SYNC.
		Set<Long> idSet = dataList.stream().map(SyncData::getId).collect(Collectors.toSet());
		
		List<SyncData> syncDataList = tableMgr.querySyncData(routeKey, tableName, new ArrayList<>(idSet));
		Set<Long> existIdSet = syncDataList.stream().map(SyncData::getId).collect(Collectors.toSet());
		
		idSet.removeAll(existIdSet);
		
		final int statusBefore, statusAfter;
		if (FpmETLSyncDataConst.STATUS_FINISH_SYNC == status) {
			statusBefore = FpmETLSyncDataConst.STATUS_WAIT_SYNC;
			statusAfter = FpmETLSyncDataConst.STATUS_FINISH_SYNC;
		} else if (FpmETLSyncDataConst.STATUS_DISCARD == status) {
			statusBefore = FpmETLSyncDataConst.STATUS_WAIT_DISCARD;
			statusAfter = FpmETLSyncDataConst.STATUS_DISCARD;
		} else if (FpmETLSyncDataConst.STATUS_WAIT_SYNC == status && existIdSet.size() > 0) {
			tableMgr.updateSyncRecords(routeKey, tableName, new ArrayList<>(existIdSet), FpmETLSyncDataConst.STATUS_WAIT_SYNC);
			return;
		} else {
			throw new IllegalArgumentException();
		}
		
		if (idSet.size() > 0) {
			tableMgr.insertSyncRecords(routeKey, tableName, statusAfter, new ArrayList<>(idSet));
		}				
		
		if (existIdSet.size() > 0) {
			// Hands the caller's own SyncData objects for the existing ids to syncRecord.
			List<SyncData> existSyncDataList = dataList.stream().filter(o -> existIdSet.contains(o.getId())).collect(Collectors.toList());
			tableMgr.syncRecord(routeKey, tableName, existSyncDataList, statusBefore, statusAfter);
		}		
	}
	 
}
