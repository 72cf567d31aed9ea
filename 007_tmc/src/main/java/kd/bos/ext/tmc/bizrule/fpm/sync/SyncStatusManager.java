/*
 * Records which bills of one source entity need a sync record added, set to wait-sync or set to
 * wait-discard in a sync table, then writes those changes at commit. The constructor loads the
 * enabled "fpm_smartcollect" plans for the entity and derives from them whether the operation key
 * is an update or revert operation, and whether to act immediately. Callers queue ids through
 * addNew, modify, writeBack and revert. Before modify, callers must run loadDBData, because modify
 * compares the incoming objects with that database copy. commit applies the queues through
 * SyncTableManager and can register an asynchronous EC service call with the ids and versions.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SyncStatusManager {
    /**
     * Operation key of the write-back manager; isWriteBack compares against it, which makes commit
     * update in a separate transaction and lets an immediate-update config apply.
     */
    private static final String OPKEY_CAS_WRITEBACK = "__CAS_WRITEBACK";
    private static final String OPNAME_CAS_WRITEBACK = "出纳反写";

    private MainEntityType entityType;
    private String routeKey;
    private String tableName;
    private String opKey;
    private String opName;
    private List<SyncConfig> configList;
    /**
     * Database copy holding only the configured core properties; getModifiedIdList iterates it, so
     * loadDBData must be called before modify whenever any id already has a sync record.
     */
    private DynamicObject[] dbDataArr;

    private boolean init;

    /**
     * 适用来源单据是否有配置ETL业务明细
     */
    private boolean hasConfig;

    /**
     * Queued ids; nothing here removes duplicates, and commit does not clear these lists.
     */
    private List<Long> addNewIdList;
    private List<Long> updateStatusIdList;
    private List<Long> revertList;

    /**
     * Flags set in loadConfig; each becomes true if at least one loaded config qualifies.
     */
    private boolean updateImmediately;
    private boolean revertImmediately;
    private boolean isRevertOp;
    private boolean isUpdateOp;

    private SyncTableManager tableMgr;

    /**
     * Route key and table name come from the entity's DB route key and alias. init() runs here, so
     * constructing an instance queries the plan configuration at once.
     */
    public SyncStatusManager(MainEntityType entityType, String opKey, String opName) {
        this.entityType = entityType;
        this.opKey = opKey;
        this.opName = opName;
        this.routeKey = entityType.getDBRouteKey();
        this.tableName = entityType.getAlias();
        init = false;
        addNewIdList = new ArrayList<>(8);
        updateStatusIdList = new ArrayList<>(8);
        revertList = new ArrayList<>(8);
        init();
    }

    public static SyncStatusManager getCasWriteBackManager(MainEntityType entityType) {
        return new SyncStatusManager(entityType, OPKEY_CAS_WRITEBACK, OPNAME_CAS_WRITEBACK);
    }

    /**
     * Loads only the fields from getProperties for the given ids and replaces any earlier
     * snapshot.
     */
    public void loadDBData(List<Long> idList) {
        dbDataArr = BusinessDataServiceHelper.load(entityType.getName(),
                String.join(",", getProperties()),
                new QFilter[]{new QFilter("id", "in", idList)});
    }

    public boolean hasConfig() {
        return hasConfig;
    }

    /**
     * Ids queued here are inserted as wait-sync at commit, with no check for an existing record.
     */
    public void addNew(List<DynamicObject> dataList) {
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        addNewIdList.addAll(idList);
    }

    /**
     * Splits the bills by whether the sync table already has a row. Example: ids 1, 2, 3 with rows
     * for 1 and 3 send 1 and 3 through the change comparison, and 2 goes to addNewIdList.
     */
    public void modify(List<DynamicObject> dataList) {
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        List<SyncData> syncDataList = tableMgr.querySyncData(routeKey, tableName, idList);
    	Set<Long> syncIdSet = syncDataList.stream().map(SyncData::getId).collect(Collectors.toSet());
        // 有无比较
        List<DynamicObject> hasSyncRecordDataList = new ArrayList<>(8);
        List<Long> noRecordIdList = new ArrayList<>(8);
        long id;
        for (DynamicObject data : dataList) {
            id = data.getLong("id");
            if (syncIdSet.contains(id)) {
                hasSyncRecordDataList.add(data);
            } else {
                noRecordIdList.add(id);
            }
        }
        // 有记录则更新
        if (hasSyncRecordDataList.size() > 0) {
            updateStatusIdList.addAll(getModifiedIdList(hasSyncRecordDataList));
        }
        // 无记录则新增
        if (noRecordIdList.size() > 0) {
            addNewIdList.addAll(noRecordIdList);
        }

    }

    /**
     * Queues ids for a wait-sync update directly, without any change comparison.
     */
    public void writeBack(List<Long> idList) {
        updateStatusIdList.addAll(idList);
    }

    public void revert(List<DynamicObject> dataList) {
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        revertList.addAll(idList);
    }

    public boolean isRevert() {
        return isRevertOp;
    }

    public boolean isUpdate() {
        return isUpdateOp;
    }

    /**
     * Union of core property names across all configs; the set removes duplicates and leaves the
     * order unspecified.
     */
    public List<String> getProperties() {
        Set<String> coreProps = new HashSet<>();
        for (SyncConfig syncConfig : configList) {
            coreProps.addAll(syncConfig.getCorePropList());
        }
        return new ArrayList<>(coreProps);
    }

    /**
     * Outside a transaction this returns without writing and leaves the queues as they are. Inside
     * one, the order is: ensure the table, insert, update, then discard.
     */
    public void commit() {
        if (!TX.inTX()) {
            return;
        }
        // The route key is refilled from the entity if it is empty, because every table call below
        // needs it.
        if (EmptyUtil.isEmpty(routeKey)) {
            routeKey = entityType.getDBRouteKey();
        }
        tableMgr.initTable(routeKey, tableName);
        if (addNewIdList.size() > 0) {
            tableMgr.insertSyncRecords(routeKey, tableName, FpmETLSyncDataConst.STATUS_WAIT_SYNC, addNewIdList);
        }
        if (updateStatusIdList.size() > 0) {
            // 出纳反写时独立事务
            if (isWriteBack()) {
                // The write-back update runs in its own new transaction. On failure it marks that
                // transaction for rollback and rethrows, so the caller still sees the error.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        tableMgr.updateSyncRecords(routeKey, tableName, updateStatusIdList, FpmETLSyncDataConst.STATUS_WAIT_SYNC);
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            } else {
                tableMgr.updateSyncRecords(routeKey, tableName, updateStatusIdList, FpmETLSyncDataConst.STATUS_WAIT_SYNC);
            }
            if (updateImmediately) {
                // 重新查询下操作序列号
                List<SyncData> syncInfo = tableMgr.querySyncData(routeKey, tableName, updateStatusIdList);
                registerECService(syncInfo, "UPDATE");
            }
        }
        if (revertList.size() > 0) {
            // Reverted bills are set to wait-discard rather than deleted; an immediate revert also
            // registers a DISCARD call.
            tableMgr.updateSyncRecords(routeKey, tableName, revertList, FpmETLSyncDataConst.STATUS_WAIT_DISCARD);
            // 立即执行
            if (revertImmediately) {
                List<SyncData> syncInfo = tableMgr.querySyncData(routeKey, tableName, revertList);
                registerECService(syncInfo, "DISCARD");
            }
        }
    }

    /**
     * Builds one parameter map holding the entity name, one id/version entry per sync row, the
     * operation name, key and type, and the current time. It then opens an asynchronous EC global
     * session on this route and registers FpmETLSyncDataService under tmc/fpm with that parameter.
     */
    private void registerECService(List<SyncData> syncDataList, String operateType) {
        CommonParam param = new CommonParam();
        param.put("__ENTITY_TYPE", entityType.getName());
        List<Map<String, Object>> dataList = new ArrayList<>(syncDataList.size());
        Map<String, Object> syncInfoMap;
        for (SyncData syncData : syncDataList) {
            syncInfoMap = new HashMap<>();
            syncInfoMap.put("__KEY_DATA_ID", syncData.getId());
            syncInfoMap.put("__KEY_VERSION", syncData.getVersion());
            dataList.add(syncInfoMap);
        }
        param.put("__DATA", dataList);
        param.put("__OPERATE_NAME", opName);
        // 操作标识
        param.put("__OPERATE_KEY", opKey);
        // Update/Discard
        param.put("__OPERATE_TYPE", operateType);
        param.put("__OPERATE_TIME", new Date());
        ECGlobalSession.begin("fpm_etlsync", DBRoute.of(routeKey), true);
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register("tmc", "fpm", "FpmETLSyncDataService", param);
    }

    /**
     * Iterates the database snapshot, not the input, so an id missing from dbDataArr is never
     * reported. An id counts as modified when any configured property differs or the sync table
     * holds a discard record for it.
     */
    private List<Long> getModifiedIdList(List<DynamicObject> dataList) {
        Map<String, Set<String>> propMap = getPropMap();
        // Collectors.toMap throws IllegalStateException if the same id appears twice in dataList.
        Map<Long, DynamicObject> idToDataMap = dataList.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        List<Long> modifyIdList = new ArrayList<>(10);

        // 中间表中存在作废记录的单据也视为已修改
        List<Long> discardIdList = tableMgr.queryDiscardId(routeKey, tableName, new ArrayList<>(idToDataMap.keySet()));
        Set<Long> discardIdSet = new HashSet<>(discardIdList);
        for (DynamicObject dbData: dbDataArr) {
            long id = dbData.getLong("id");
            DynamicObject data = idToDataMap.get(id);
            if (data == null) {
                continue;
            }
            if (dataModified(data, dbData, propMap) || discardIdSet.contains(id)) {
                modifyIdList.add(id);
            }
        }
        return modifyIdList;
    }

    /**
     * propMap keys are "_HEAD__" for header fields, read through entityType; every other key names
     * an entry collection. Entries are matched to database entries by id, and the method stops at
     * the first difference it finds.
     */
    private boolean dataModified(DynamicObject data, DynamicObject dbData, Map<String, Set<String>> propMap) {
        for (Map.Entry<String, Set<String>> item : propMap.entrySet()) {
            Set<String> keyProps = item.getValue();
            for (String key : keyProps) {
                if ("_HEAD__".equals(item.getKey())) {
                    if (dataModified(data, dbData, key, entityType.getProperty(key))) {
                        return true;
                    }
                } else {
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection(item.getKey());
                    DynamicObjectCollection dbEntryList = dbData.getDynamicObjectCollection(item.getKey());
                    // Database entries are keyed by id; an incoming entry whose id is absent gets
                    // null here and so counts as modified.
                    Map<Long, DynamicObject> dbEntryMap = dbEntryList.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
                    // 分录是依次处理的
                    for (DynamicObject entry: entryList) {
                        IDataEntityType entryEntityType = entry.getDataEntityType();
                        IDataEntityProperty property = entryEntityType.getProperties().get(key);
                        DynamicObject dbEntry = dbEntryMap.get(entry.getLong("id"));
                        if (dataModified(entry, dbEntry, key, property)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * If either object is null, the result is modified. Amounts use compareTo, so 1.50 and 1.5 are
     * equal, and null against a value counts as a change. Base data is compared by primary key,
     * text, dates and numbers by their typed getters, and anything else by raw value with
     * Objects.equals.
     */
    private boolean dataModified(DynamicObject data, DynamicObject dbData,
                                 String propName, IDataEntityProperty property) {
        if (data == null || dbData == null) {
            return true;
        }
        if (property instanceof AmountProp) {
            BigDecimal dataDecimalValue = data.getBigDecimal(propName);
            BigDecimal dbDecimalValue = dbData.getBigDecimal(propName);
            if (dataDecimalValue != null && dbDecimalValue != null) {
                return dataDecimalValue.compareTo(dbDecimalValue) != 0;
            } else {
                return !(dataDecimalValue == null && dbDecimalValue == null);
            }
        }
        Object dataValue;
        Object dbDataValue;
        if (property instanceof TextProp) {
            dataValue = data.getString(propName);
            dbDataValue = dbData.getString(propName);
        } else if (property instanceof BasedataProp) {
            DynamicObject dataObj = data.getDynamicObject(propName);
            DynamicObject dbDataObj = dbData.getDynamicObject(propName);
            dataValue = dataObj == null ? null : dataObj.getPkValue();
            dbDataValue = dbDataObj == null ? null : dbDataObj.getPkValue();
        } else if (property instanceof DateProp) {
            dataValue = data.getDate(propName);
            dbDataValue = dbData.getDate(propName);
        } else if (property instanceof LongProp) {
            dataValue = data.getLong(propName);
            dbDataValue = dbData.getLong(propName);
        } else if (property instanceof IntegerProp) {
            dataValue = data.getInt(propName);
            dbDataValue = dbData.getInt(propName);
        }
        else {
            dataValue = data.get(propName);
            dbDataValue = dbData.get(propName);
        }
        return !Objects.equals(dataValue, dbDataValue);
    }

    /**
     * Merges each config's entry-to-property map, taking the union of property names when several
     * configs name the same key.
     */
    private Map<String, Set<String>> getPropMap() {
        Map<String, Set<String>> propMap = new HashMap<>();
        for (SyncConfig syncConfig : configList) {
            Map<String, List<String>> curPropMap = syncConfig.getPropMap();
            for (Map.Entry<String, List<String>> entry : curPropMap.entrySet()) {
                Set<String> curProp = propMap.computeIfAbsent(entry.getKey(), o -> new HashSet<>());
                curProp.addAll(entry.getValue());
            }
        }
        return propMap;
    }

    private void init() {
        // Guard so config loading and table manager lookup happen once per instance.
        if (init) {
            return;
        }
        loadConfig();
        tableMgr = SyncTableManager.getInstance();
        init = true;
    }

    /**
     * Loads the enabled plans whose source bill is this entity, with their mapping and
     * sync-strategy fields, and turns them into SyncConfig objects.
     */
    private void loadConfig() {
        configList = new ArrayList<>();
        // 获取可用的配置
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sourceBillFilter = new QFilter("sourcebill", "=", entityType.getName());
        DynamicObject[] plans = BusinessDataServiceHelper.load("fpm_smartcollect",
                String.join(",", "sourcebill", "linkentity",
                        "enable", SyncProp.mappingProp("sourcefieldsave"),
                        SyncProp.mappingProp("valtype"), SyncProp.mappingProp("sync"),
                        SyncProp.mappingProp("syncprop"), SyncProp.syncProp("entry_strategy"),
                        SyncProp.syncProp("entry_syncopname"), SyncProp.syncProp("entry_syncimm"),
                        SyncProp.syncProp("entry_syncopkey")),
                        new QFilter[]{enableFilter, sourceBillFilter});
        configList = SyncConfig.fromDynamicObject(entityType, plans);

        for (SyncConfig syncConfig : configList) {
            if (syncConfig.getUpdateOpList().contains(opKey)) {
                isUpdateOp = true;
            }
            // This flag is taken from any config's immediate setting, whether or not opKey is in
            // that config's update list.
            if (syncConfig.isUpdateImmediately()) {
                updateImmediately = true;
            }
            // 出纳反写时如果操作类型为立即则默认同步状态也为立即
            if (isWriteBack() && syncConfig.isUpdateImmediately()) {
                updateImmediately = true;
            }
            if (syncConfig.getRevertOpList().contains(opKey)) {
                isRevertOp = true;
                // Immediate revert is taken only from configs that list opKey as a revert
                // operation.
                if (syncConfig.isReverseImmediately()) {
                    revertImmediately = true;
                }
            }
        }
        // Example: with configs present, opKey "save" in no update or revert list, and not a
        // write-back, hasConfig is false. With no configs, hasConfig is always false.
        boolean hasOpRegister = isUpdateOp || isRevertOp;
        hasConfig = configList.size() > 0 && (hasOpRegister || isWriteBack());
    }

    /**
     * True only for the manager built by getCasWriteBackManager or one given the same key.
     */
    private boolean isWriteBack() {
        return OPKEY_CAS_WRITEBACK.equals(opKey);
    }
}
