/*
 * Forwards data-change rows for the report identified by reportId to a remote report sync service,
 * but only during an initial load of the report's main entity. preHandle goes on only when the
 * first row's table equals its entity's alias. It sends all row keys in one batchSynData call when
 * the first row's type is NEW and the entity is the main one; other batches are only logged.
 * endInit tells the service that an "insert" load has ended. The main entity number is fetched
 * remotely and cached in mainEntityNumber, which every ReportMulEntity instance created by the
 * mapper shares.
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
import kd.bos.util.CollectionUtils;

/**
 * 报表数据同步的mapper
 */
public class ReportSynMapper implements Mapper {
    private static final Log LOGGER = LogFactory.getLog(ReportSynMapper.class);

    /**
     * Parsed with Long.parseLong before each remote call, so a non-numeric value makes those calls
     * throw NumberFormatException; null or empty stops preHandle and endInit early.
     */
    private String reportId;

    /**
     * Stays empty until a lookup returns a non-empty value; an empty result is fetched again on
     * the next call.
     */
    private String mainEntityNumber = null;

    @Override
    public List<RowInfo> preHandle(List<RowInfo> list) {
        // Returns null on every path, so no rows are handed back to the caller.
        LOGGER.info("ReportSynMapper_preHandle_start!reportId:{}", reportId);
        if( CollectionUtils.isEmpty(list)  || StringUtils.isEmpty(reportId)) {
            LOGGER.info("ReportSynMapper_preHandle_empty,list:{}", list);
            return null;
        }

        RowInfo firstRowInfo = list.get(0);
        if(firstRowInfo == null){
            LOGGER.info("ReportSynMapper_preHandle_firstRowInfo == null");
            return null;
        }
        String dataChangeType = firstRowInfo.getType();

        String entityNumber = firstRowInfo.getEntityNumber();
        if(entityNumber == null){
            // Falls back to the main entity, which throws KDBizException if the service returns no
            // number.
            entityNumber = getMultiEntity().getMainEntityNumber(null);
        }

        //获取表名与主实体编号是否相同
        String tableName = firstRowInfo.getTable();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Rows from any table other than the entity's alias leave the batch unprocessed.
        if (!tableName.equals(dataEntityType.getAlias())){
            LOGGER.info("ReportSynMapper_preHandle_!tableName.equals(dataEntityType.getAlias()),tableName:{},dataEntityType.getAlias():{}",tableName,dataEntityType.getAlias());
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
                // Evaluated for every batch with ids, so the first such batch triggers the remote
                // main-entity lookup even when nothing is imported.
                boolean mainEntityNum = getMultiEntity().isMainEntity(entityNumber);
                LOGGER.info("REPORT_DTS_SYNC batchImportData! reportId:{}, dataChangeType:{}, batch size:{},isMainEntityNum:{}", reportId, dataChangeType, idList.size(), mainEntityNum);
                // 初始化全部数据同步，使用批量导入
                if (isBatchImportData && idList.size() > 0 && mainEntityNum) {
                    long startTime = System.currentTimeMillis();
                    DispatchServiceHelper.invokeBizService(
                            "hrmp",
                            "hrptmc",
                            "IHRPTMCSynDataService",
                            "batchSynData",
                            new Object[]{Long.parseLong(reportId), idList});
                    long endTime = System.currentTimeMillis();
                    LOGGER.info("ReportSynMapper_preHandle_batchImportData_time:{}",endTime-startTime);
                }
            }
        }
        catch(Exception exc)
        {
            LOGGER.error("REPORT_DTS_SYNC importData Exception,reportId:{}, isBatchImportData{}, error:{}", reportId, isBatchImportData, exc.getMessage());
            // Any failure, including a bad reportId, is logged by its message only and rethrown as
            // KDBizException with that message.
            throw new KDBizException(exc.getMessage());
        }
        return null;
    }

    @Override
    public void endInit(String opType, String entityNumber) {
        LOGGER.info("REPORT_DTS_SYNC batchImport finish! reportId:{}, opType:{}, entityNumber:{}", reportId, opType, entityNumber);
        if(StringUtils.isEmpty(reportId) || StringUtils.isEmpty(opType)){
            return;
        }
        // Only an "insert" completion calls endSyn; other operation types are only logged.
        if(opType.equals("insert")){
            DispatchServiceHelper.invokeBizService(
                    "hrmp",
                    "hrptmc",
                    "IHRPTMCSynDataService",
                    "endSyn",
                    new Object[]{Long.parseLong(reportId)});
        }
    }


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

    @Override
    public MultiEntity getMultiEntity() {
        return new ReportMulEntity();
    }

    /**
     * Neither override uses its argument for the lookup; both read the mapper's cached number and
     * throw KDBizException when it is empty.
     */
    class ReportMulEntity implements MultiEntity{

        @Override
        public String getMainEntityNumber(String entityNumber){
            String mainEntityNumber = getMainEntityNumber();
            if(StringUtils.isEmpty(mainEntityNumber)){
                throw new KDBizException("mainEntityNumber error");
            }
            return mainEntityNumber;
        }

        @Override
        public boolean isMainEntity(String s) {
            String mainEntityNumber = getMainEntityNumber();
            if(StringUtils.isEmpty(mainEntityNumber)){
                throw new KDBizException("mainEntityNumber error");
            }
            // Calls equals on s, so a null argument throws NullPointerException.
            return s.equals(mainEntityNumber);
        }

        /**
         * Lazily fetches the number from the remote service and stores it in the outer field, so
         * later ReportMulEntity instances reuse it.
         */
        private String getMainEntityNumber(){
            if(StringUtils.isEmpty(mainEntityNumber)){
                mainEntityNumber = (String) DispatchServiceHelper.invokeBizService(
                        "hrmp",
                        "hrptmc",
                        "IHRPTMCSynDataService",
                        "getMainEntityNumber",
                        new Object[]{Long.parseLong(reportId)});
            }
            return mainEntityNumber;
        }
    }
}
