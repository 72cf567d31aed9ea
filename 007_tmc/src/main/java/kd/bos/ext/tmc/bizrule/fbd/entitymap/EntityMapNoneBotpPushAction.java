/*
 * Runs after an operation's transaction ends and, for each bill, sends the mapping configurations
 * whose conditions the bill meets to a remote business service. getEntityMap queries the enabled
 * configurations for this entity and operation key and keeps at most one per business type in the
 * entityMapInfo cache. onPreparePropertys is the first to fill that cache, and
 * endOperationTransaction reuses it. judgeIsMatchCondition checks each configuration's stored
 * condition against the bill, and every bill with at least one match causes one dispatch call.
 */
package kd.bos.ext.tmc.bizrule.fbd.entitymap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 单据操作后按实体映射配置推送
 *
 */
public class EntityMapNoneBotpPushAction extends AbstractOpBizRuleAction {

    private static Log logger = LogFactory.getLog(EntityMapNoneBotpPushAction.class);

    /**
     * Cache from business type to configuration row. An empty map means either not yet loaded or
     * nothing found, and both cases make getEntityMap query again.
     */
    private Map<String, DynamicObject> entityMapInfo = new HashMap<>();


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //存在映射配置时加载全部字段,避免后续取值时数据包中缺少字段
        List<String> fields = e.getFieldKeys();
        // Bill status and bill number are always loaded, whether or not any configuration exists.
        fields.add("billstatus");
        fields.add("billno");
        Map<String, DynamicObject> entityMap = getEntityMap();
        if(entityMap != null && entityMap.size() > 0){
            // When any configuration applies, every field of the entity type is loaded, so the
            // fields read by conditions and mappings are present on the bill.
            fields.addAll(billEntityType.getAllFields().keySet());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Map<String, DynamicObject> entityMaps = getEntityMap();
        if(entityMaps == null || entityMaps.size() < 1){
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        try {
                for(DynamicObject tagDataEntity : dataEntities){
                    // Built fresh for each bill, it maps business type to configuration id for the
                    // configurations this bill matched.
                    Map<String, Long> msBatchParams = new HashMap<>(dataEntities.length);
                    for(Map.Entry<String, DynamicObject> entry : entityMaps.entrySet()){
                        String bizType = entry.getKey();
                        DynamicObject entityMap = entry.getValue();
                        //非循环执行时,已存在单据的保存操作不再推送
                        boolean isCycExe = entityMap.getBoolean("iscycexe");
                        // If the configuration is not set for cyclic execution, an existing bill
                        // that is saved again is skipped. A new bill on its first save still
                        // pushes.
                        if(!isCycExe && "save".equals(this.operateMeta.get("key"))
                                && tagDataEntity.getDataEntityState().getFromDatabase()){
                            continue;
                        }
                        Long entityMapId = entityMap.getLong("id");
                        //判断条件满足
                        if(judgeIsMatchCondition(entityMap, tagDataEntity)){
                            msBatchParams.put(bizType, entityMapId);
                        }
                    }
                    if(msBatchParams.size() > 0){
                        // One remote call per bill, carrying the bill and all of its matched types
                        // at once. A bill that matches nothing makes no call.
                        DispatchServiceHelper.invokeBizService("tmc",
                                "fbp", "EntityMapMServiceImpl", "execute", new Object[]{tagDataEntity, msBatchParams});
                    }
                }
        } catch (Exception ex) {
            // The try block wraps the whole loop, so one failure stops the remaining bills. The
            // error is logged and not rethrown.
            logger.info("IEntityMapService exec error :{}", ExceptionUtils.getExceptionStackTraceMessage(ex));
            logger.error(ex);
        }
    }
    /**
     * 获取当前单据及操作匹配的映射配置,按业务类型区分
     */
    private Map<String, DynamicObject> getEntityMap() {
        // The like filter expects checkop to hold operation keys wrapped in commas, such as
        // ",save,submit,", so the key save matches but savex does not.
        if (entityMapInfo == null || entityMapInfo.size() < 1) {
            //查询映射配置
            QFilter newQFilter = new QFilter("tagentity.number", "=", billEntityType.getName())
                    .and("biztype", "in", Arrays.asList("nonebotp" , "attachment" , "change"))
                    .and("checkop", "like", "%," + operateMeta.get("key") + ",%")
                    .and("enable", "=", "1");
            try {
                // Selecting an entry-entity field returns one row per entry line, so a
                // configuration with three entries comes back as three rows that share one id.
                DynamicObjectCollection results = QueryServiceHelper.query("fbd_entitymapmodel",
                        "id,datafilter,biztype,iscycexe,datafilter_tag,entryentity.targetfield",
                        newQFilter.toArray());
                if (results == null || results.isEmpty()) {
                    logger.info("fbd_entitymapmodel result is null");
                    // No row found: the still-empty cache is returned, and the next call queries
                    // again.
                    return entityMapInfo;
                }
                //按业务类型分
                Map<String, DynamicObject> bizResults = new HashMap<>(16);
                //查询结果按业务类型分组
                Map<String, List<DynamicObject>> biztypeMaps = results.stream()
                        .collect(Collectors.groupingBy(row -> row.getString("biztype")));
                for(Map.Entry<String, List<DynamicObject>> entry : biztypeMaps.entrySet()){
                    String bizType = entry.getKey();
                    List<DynamicObject> bizTypeDos = entry.getValue();
                    //nonebotp 与 change 类型的目标字段不能全为空
                    if(Arrays.asList("nonebotp", "change").contains(bizType)){
                        // A nonebotp or change type is dropped when no row has a target field. The
                        // attachment type is exempt from this check.
                        if(bizTypeDos.stream().map(row -> row.getString("entryentity.targetfield"))
                                .allMatch(StringUtils::isBlank)){
                            continue;
                        }
                    }
                    //同一业务类型 dataId 保证为一个
                    Set<Object> idSets = bizTypeDos.stream().map(
                            row -> row.get("id")).collect(Collectors.toSet());
                    // Example: rows with ids {1,1} give a set of size 1, and the first row is
                    // kept. Rows with ids {1,2} mean two configurations, and the type is dropped.
                    if(idSets.size() == 1){
                        bizResults.put(bizType, bizTypeDos.get(0));
                    }else{
                        logger.info("fbd_entitymapmodel result: biztype ={} dataIds ={} is not only , cannot do this biz", bizType, idSets);
                    }
                }
                // Replaces the cache. If every type was dropped, the cache stays empty and is
                // queried again later.
                entityMapInfo = bizResults;
            } catch (Exception e) {
                // On failure the cache is left unchanged, so the callers see no configurations.
                logger.info("IEntityMapService query and deal error :{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.error(e);
            }
        }
        return entityMapInfo;
    }

    /**
     * 判断条件满足
     */
    private boolean judgeIsMatchCondition(DynamicObject entityMap, DynamicObject bill) {
        String filterStr = entityMap.getString("datafilter_tag");
        // A blank filter means the configuration applies unconditionally, and the method returns
        // true.
        if (StringUtils.isNotBlank(filterStr)) {
            try {
                CRCondition targetCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                ConditionFactory conditionFactory = new ConditionFactory();
                conditionFactory.init(targetCondition, bill.getDataEntityType().getName());
                //条件转化为自己创建的平坦数据包
                DynamicObject obj = conditionFactory.convertToPlainObject(bill,
                        conditionFactory.getAllFields(targetCondition));
                return conditionFactory.isMatchCondition(obj);
            } catch (Exception e) {
                logger.info("IEntityMapService judgeIsMatchCondition error :{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.error(e);
                // A parse or evaluation error counts as not matching, so that business type is not
                // pushed for this bill.
                return false;
            }
        }
        return true;
    }
}
