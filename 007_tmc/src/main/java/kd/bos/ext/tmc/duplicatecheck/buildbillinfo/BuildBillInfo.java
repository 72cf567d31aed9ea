/*
 * Builds the BillDataInfo records that the duplicate-push check consumes, one per target bill head
 * or per pushed target entry. buildBillInfo splits the "source!target" type key and stores the
 * relation head in the shared relationHead field, which getBuildInfos later reads. It then
 * collects candidate duplicate settings for each source id and the earlier push records. Source
 * bills are loaded from cache in batches of 500. For each target bill and each linked source bill
 * it filters the settings by condition, picks the newest matching version, checks it against the
 * earlier push and emits records with the pushed and pushable amounts.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetService;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.pojo.RelationDetail;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.pojo.RelationHead;
import kd.bos.ext.tmc.duplicatecheck.check.TableUtil;
import kd.bos.ext.tmc.duplicatecheck.common.DuplicateCommon;
import kd.bos.ext.tmc.duplicatecheck.enums.OperateEnum;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.ext.tmc.duplicatecheck.pojo.BillDataInfo;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生成防重校验单据信息
 */
public class BuildBillInfo{
    private static final Log log = LogFactory.getLog(BuildBillInfo.class);
    /**
     * Upper bound on source ids loaded per cache call; getBatchSet cuts the id set into chunks of
     * this size.
     */
    private static final int sQueryBatch = 500;
    /**
     * Mutable per-call state: overwritten at the start of every buildBillInfo call and read by
     * getBuildInfos, so one instance serves one call at a time.
     */
    private RelationHead relationHead;

    public Collection<BillDataInfo> buildBillInfo(String stType,Set<Long> sIds, DynamicObject[] tbills,OperateEnum operate)
    {
        Collection<BillDataInfo> returns = new ArrayList<>(tbills.length);
        // stType must hold a "!" separator, otherwise the index 1 split on the next line throws
        // ArrayIndexOutOfBoundsException.
        String sType = stType.split("!")[0];
        String tType = stType.split("!")[1];
        // Set before the empty-id check, so relationHead is refreshed even when nothing is
        // returned.
        relationHead = BillRelation.getInstance().iniRelationHead(sType,tType);
        if (sIds == null || sIds.isEmpty())
            return returns;
        //获取符合条件的原始防重设置
        Map<Long, Set<DuplicateSetInfo>> sbillSetInfos = getSBillDuplicateSetInfos(sIds,sType,tType);
        if (sbillSetInfos == null || sbillSetInfos.size() <= 0)
            return returns;
        //获取已下推过的防重设置编号、单据编号信息
        Map<Long,String> pushedInfos = getSourceBillPushedInfos(tType,sIds);
        log.info( "{}sbillSetInfos.size:{}","duplicatePushCheck:", sbillSetInfos == null ? 0 : sbillSetInfos.size());
        // Each batch is loaded and matched independently, and the results are appended in batch
        // order.
        getBatchSet(sIds).forEach(e->
                returns.addAll(this.getBuildInfos(loadSbillObj(sType,e),tbills,sbillSetInfos,operate, pushedInfos)));
        return returns;
    }

    private Collection<BillDataInfo> getBuildInfos(Map<Long, DynamicObject> sbills, DynamicObject[] tbills,
                        Map<Long, Set<DuplicateSetInfo>> sbillSetInfos,OperateEnum operate,Map<Long,String> pushedInfos)
    {
        Collection<BillDataInfo> returns = new ArrayList<>(tbills.length);
        if (sbillSetInfos == null)
            return returns;
        //生成单据信息;由原始单据信息生成单据信息；同时过滤掉不符合条件的规则
        for (DynamicObject tbill : tbills) {
            // The relation detail yields the source ids this target bill was pushed from.
            RelationDetail relDetail = BillRelation.getInstance().getRelationDetail(tbill,relationHead);
            Set<Long> sIds = relDetail.getsIds();
            if (sIds == null || sIds.size() <= 0)
                continue;
            for(Long sId : sIds) {
                DynamicObject sbill = sbills.get(sId);
                // Ids that are non-positive, or whose bill is not in the current batch, are
                // skipped. A target linked to sources in several batches is therefore visited once
                // per batch, each time for that batch's sources only.
                if (sId == null || sId.compareTo(0l) <= 0 || sbill == null )
                    continue;
                //过滤出符合条件的防重设置
                Set<DuplicateSetInfo> setInfos = FitCondition.getInstance().fitSetInfos(sbill,tbill,sbillSetInfos.get(sId));//过滤出符合条件的规则
                if (setInfos == null || setInfos.size() == 0)
                    continue;
                // Runs before getRelationInfo() is read below, so the logged key and the matching
                // in getMatchSetInfo use relDetail as set for this source bill.
                BillRelation.getInstance().setRelationDetail(sbill,relationHead,relDetail);
                log.info( "{}{}:{}",
                        "duplicatePushCheck:",tbill.getString("billno"),relDetail.getRelationInfo().getKey());
                DuplicateSetInfo setinfo = getMatchSetInfo(sbill,tbill,setInfos, relDetail);
                log.info( "{}{}:setInfo:{}",
                        "duplicatePushCheck:",tbill.getString("billno"),setinfo == null ? "null":setinfo.getSaveUnique());
                // Called even when no setting matched. Because setInfos is non-empty here, a null
                // setinfo makes checkDuplicate throw rather than being silently skipped.
                checkDuplicate(sbill,tbill,setinfo,setInfos,pushedInfos, relDetail);
                if (setinfo != null)
                    returns.addAll(this.assemblyBillInfo(sbill,tbill,setinfo,operate,relDetail));
            }
        }
        return returns;
    }

    /**
     * Keeps settings whose key equals the relation key ignoring case, then takes the highest
     * version. Example: matching versions 1 and 3 gives version 3. A null result means no setting
     * fits this relation.
     */
    private DuplicateSetInfo getMatchSetInfo(DynamicObject sbill, DynamicObject tbill,
                                             Set<DuplicateSetInfo> setInfos,RelationDetail relDetail) {
        if (sbill == null || setInfos == null || setInfos.size() == 0)
            return null;
        return setInfos.stream().filter(e->e.getKey().equalsIgnoreCase(relDetail.getRelationInfo().getKey())).
                sorted(Comparator.comparing(o->o.getVer(),Comparator.reverseOrder())).
                findFirst().orElse(null);
    }

    /**
     * Earlier push values look like "NUM!!billno", and the part before "!!" is compared with the
     * current saveUnique. Example: pushed "A!!S001" and current "B" throws, as does any earlier
     * push when no current setting matched.
     */
    private void checkDuplicate(DynamicObject sbill, DynamicObject tbill,
                                DuplicateSetInfo curSetInfo, Set<DuplicateSetInfo> setInfo,
                                Map<Long, String> pushedInfos, RelationDetail relDetail)
    {
//防重设置发生变化，或防重变为不防重
        boolean notNull = pushedInfos != null && StringUtils.isNotBlank(pushedInfos.get(sbill.getLong("id")));
        if ((curSetInfo == null && notNull) ||
                (curSetInfo != null && notNull && !curSetInfo.getSaveUnique()
                        .equalsIgnoreCase(pushedInfos.get(sbill.getLong("id")).split("!!")[0])))//DuplicateSetNo
            throw new KDBizException(String.format(ResManager.loadKDString("目标单(%1$s)对应源单(%2$s)已经下推过，本次下推与上次下推的信息不一致。 (本次下推信息为：%3$s)。",
                    "BuildBillInfo_1", "bos-ext-tmc",new Object[0]),
                    tbill.getString("billno"),
                    sbill.getString("billno"),
                    relDetail.getRelationInfo().getKey()));

        // Settings existed for this source but none matched the relation key, so the check cannot
        // proceed.
        if(curSetInfo == null && setInfo != null)
            throw new KDBizException(String.format(ResManager.loadKDString("源单(%1$s)-目标单(%2$s)本次获取不到防重设置，防重校验失败 (获取防重时的信息为：%3$s)。",
                    "BuildBillInfo_2","bos-ext-tmc",new Object[0]),
                    sbill.getString("billno"),
                    tbill.getString("billno"),
                    relDetail.getRelationInfo().getKey()));
    }

    /**
     * A head-level push yields one record with no target entry. Otherwise every row of the
     * target's pushed entity produces one record.
     */
    private  Collection<BillDataInfo> assemblyBillInfo(DynamicObject sbill,DynamicObject tbill, DuplicateSetInfo setInfo,
                                                       OperateEnum operate,RelationDetail relDetail)
    {
        Collection<BillDataInfo> returns = new ArrayList<>(16);
        if (relDetail.isPushedToHead()) {
            returns.add(assemblyBillInfoSingle(sbill,tbill,null,setInfo, operate,relDetail));
        }
        else {
            DynamicObjectCollection tEntryLists = tbill.getDynamicObjectCollection(relDetail.getRelationInfo().gettPushedEntity());
            tEntryLists.forEach(e->
                    returns.add(assemblyBillInfoSingle(sbill,tbill,e,setInfo,operate,relDetail)));
        }
        return returns;
    }

    /**
     * Returns null for target entries that belong to another source bill, or that carry a zero
     * source entry id when that field is configured. This applies only when the source id is
     * stored on the entries rather than the head.
     */
    private BillDataInfo assemblyBillInfoSingle(DynamicObject sbill, DynamicObject tbill, DynamicObject tEntryList,
                                                DuplicateSetInfo setInfo, OperateEnum operate,RelationDetail relDetail)
    {
        DuplicateSetInfo relationInfo = relDetail.getRelationInfo();
        if (!relDetail.istsIdinHead()) {
            if (tEntryList.getLong(relationInfo.gettsIdField()) != sbill.getLong("id"))
                return null;
        }
        String sEntryIdField = relationInfo.gettsEntryidField();
        if (!relDetail.istsIdinHead() && StringUtils.isNotBlank(sEntryIdField) && tEntryList.getLong(sEntryIdField) == 0l)
            return null;
        BillDataInfo dataInfo = new BillDataInfo();
        dataInfo.setSetInfo(setInfo);
        dataInfo.setsBillNo(sbill.getString("billno"));
        dataInfo.setsId(sbill.getLong("id"));
        // A blank total field leaves the source total amount null instead of reading a field.
        if (StringUtils.isBlank(setInfo.getsTotalField()))
            dataInfo.setsTotalAmount(null);
        else
            dataInfo.setsTotalAmount(sbill.getBigDecimal(setInfo.getsTotalField()));
        dataInfo.settBillNo(tbill.getString("billno"));
        dataInfo.settId(tbill.getLong("id"));
        // Head-level push: the target entry id is 0 and the pushed amount comes from the target
        // head. The source entry id is 0 for a whole-bill source, else it is read from the target
        // head.
        if (relDetail.isPushedToHead()) {
            dataInfo.settEntryId(0l);
            dataInfo.settPusedAmount(gettPushedAmount(tbill, setInfo, operate));
            if (relDetail.isPushBysHead())
                dataInfo.setsEntryId(0l);
            else
                dataInfo.setsEntryId(tbill.getLong(relationInfo.gettsEntryidField()));
        } else {
            dataInfo.settEntryId(tEntryList.getLong("id"));
            dataInfo.settPusedAmount(gettPushedAmount(tEntryList, setInfo, operate));
            if (relDetail.isPushBysHead())
                dataInfo.setsEntryId(0l);
            else
                dataInfo.setsEntryId(tEntryList.getLong(relationInfo.gettsEntryidField()));
        }
        // Must follow the branches above, since the source amount lookup uses the source entry id
        // they resolved.
        dataInfo.setsPushAmount(getsPushAmount(sbill,dataInfo.getsEntryId(),setInfo,relDetail));
        return dataInfo;
    }

    /**
     * A RETURN operation negates the amount, so 100 pushed becomes -100 and offsets the earlier
     * push.
     */
    private BigDecimal gettPushedAmount(DynamicObject tEntrybill, DuplicateSetInfo setInfo,OperateEnum operate) {
        if (operate == OperateEnum.RETURN)
            return DuplicateCommon.getAmount(tEntrybill,setInfo.gettPusedField()).negate();
        else
            return DuplicateCommon.getAmount(tEntrybill,setInfo.gettPusedField());
    }

    /**
     * For a whole-bill source the amount is read from the head. Otherwise it comes from the entry
     * in sPushEntity whose id equals sEntryId, and null is passed to getAmount when no entry
     * matches.
     */
    private BigDecimal getsPushAmount(DynamicObject sbill,Long sEntryId,DuplicateSetInfo setInfo,RelationDetail relDetail) {
        //源单为整单下推
        if (relDetail.isPushBysHead())
            return DuplicateCommon.getAmount(sbill,setInfo.getsPushField());
        else{
            DynamicObjectCollection sEntryLists = sbill.getDynamicObjectCollection(setInfo.getsPushEntity());
            DynamicObject sEntryObj = sEntryLists.stream().filter(o->sEntryId.compareTo(o.getLong("id")) == 0).findFirst().orElse(null);
            return DuplicateCommon.getAmount(sEntryObj,setInfo.getsPushField());
        }
    }

    /**
     * Returns null when there are no ids or no settings configured for the type pair, and the
     * caller treats null as nothing to check.
     */
    private Map<Long, Set<DuplicateSetInfo>> getSBillDuplicateSetInfos(Set<Long> sourceBillIDs, String souceBillType,String targetBillType)
    {
        if (sourceBillIDs == null || sourceBillIDs.size() == 0)
            return null;
        List<DuplicateSetInfo> pushSets = DuplicateSetService.getInstance().getDuplicateSetInfo(souceBillType,targetBillType);
        if (pushSets != null && pushSets.size() > 0)
            return this.getSBillDuplicateSetInfos(targetBillType,sourceBillIDs,pushSets);
        else
            return null;
    }

    /**
     * A source already pushed gets only the setting it was pushed with; others get every
     * configured setting. Collectors.toMap throws IllegalStateException if two settings share a
     * saveUnique.
     */
    private Map<Long, Set<DuplicateSetInfo>> getSBillDuplicateSetInfos(String targetBillType,Set<Long> sourceBillIDs,List<DuplicateSetInfo> pushSets)
    {
        //获取原始单据已经下推过的信息;
        Map<Long, Set<DuplicateSetInfo>> returns = new HashMap<>(sourceBillIDs.size());
        Map<Long,String> pushedInfos = getSourceBillPushedInfos(targetBillType,sourceBillIDs);
        //按key，获取下推过防重设置；否则获取生效的防重设置。
        Map<String,DuplicateSetInfo> temp = pushSets.stream().collect(Collectors.toMap(o->o.getSaveUnique(),o->o));
        for(Long sourceBillID : sourceBillIDs) {
            String pushedUnique = pushedInfos.get(sourceBillID);
            Set<DuplicateSetInfo> setinfos = returns.computeIfAbsent(sourceBillID, k -> new HashSet<>(16));
            if (StringUtils.isNotBlank(pushedUnique)) {
                // An earlier push whose setting number is no longer configured fails, and the
                // message names the source bill number taken after "!!".
                DuplicateSetInfo pushedSet = temp.get(pushedUnique.split("!!")[0]);
                if (pushedSet == null)
                    throw new KDBizException(String.format(ResManager.loadKDString("下推过的源单(%1$s)在防重设置中找不到设置信息，防重校验失败。",
                            "BuildBillInfo_3","bos-ext-tmc",new Object[0]),
                            pushedUnique.split("!!")[1]));
                setinfos.add(pushedSet);
            }
            else
                setinfos.addAll(pushSets);
        }
        return returns;
    }

    /**
     * Reads the target type's detail table for non-return rows of the given source ids. If one
     * source id has several rows, the last row read wins in the map.
     */
    private Map<Long,String> getSourceBillPushedInfos(String targetBillType,Set<Long> sourceBillIDs)
    {
        Map<Long,String> returns = new HashMap<>(16);
        String tableName = TableUtil.getTable(targetBillType, TableTypeEnum.DETAIL);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FDUPLICATESETNUMBER,FSBILLNO,FSBILLID FROM ")
                .append(tableName).append(" WHERE ")
                .append(" FTBILLTYPE = ? AND FISRETURN = '0'",targetBillType)
                .appendIn(" AND FSBILLID",sourceBillIDs.toArray());
        try(DataSet ds = DB.queryDataSet("BuildBillInfoUtil", TableUtil.getDBRoute(targetBillType), sql))
        {
            while (ds.hasNext())
            {
                Row row = ds.next();
                returns.put(row.getLong("FSBILLID"),
                        StringUtils.join(new String[]{row.getString("FDUPLICATESETNUMBER"),
                                "!!", row.getString("FSBILLNO")}));
            }
        }
        return returns;
    }

    private Map<Long, DynamicObject> loadSbillObj(String formId,Set<Long> sBillIds)
    {
        // Results are re-keyed by each object's "id". Ids not found in cache are absent, and
        // getBuildInfos skips them.
        Map<Object, DynamicObject> sObj = BusinessDataServiceHelper.loadFromCache(sBillIds.toArray(), formId);
        return sObj.values().stream().collect(Collectors.toMap(o->o.getLong("id"),o->o));
    }

    /**
     * Example: 1200 ids give chunks of 500, 500 and 200. At pos 1200 the size shrinks to 0, no
     * chunk is added and the loop stops. An empty input returns an empty collection.
     */
    private Collection<Set<Long>> getBatchSet(Set<Long> sIds){
        Collection<Set<Long>> returns = new ArrayList<>(16);
        List<Long> temp = new ArrayList<>(sIds);
        if (sIds.size() <= 0 || sIds.isEmpty())
            return returns;
        int fetchSize = sQueryBatch;
        for (int pos = 0; pos <= sIds.size() && fetchSize > 0; pos += fetchSize)
        {
            if (fetchSize > (sIds.size() - pos))
                fetchSize = sIds.size() - pos;
            if (fetchSize > 0)
                returns.add(new HashSet<>(temp.subList(pos,pos + fetchSize)));
        }
        return returns;
    }
}
