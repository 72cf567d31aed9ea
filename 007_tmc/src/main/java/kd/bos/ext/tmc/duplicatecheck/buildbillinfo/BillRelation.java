/*
 * Works out which source bills a set of target bills was generated from, and where on each bill
 * that link is stored. iniRelationHead builds a RelationHead first, merging configured field
 * locations from DuplicateSetCode and then DuplicateSetDB, a display-to-form-id source type map,
 * and the source form's entry names. getsIds and getRelationDetail then walk each target bill in a
 * fixed order: source entry id positions, then source id positions, then source and target types,
 * and finally the source ids themselves. setRelationDetail later uses the recorded source entry
 * ids to name the source entry that was pushed. The singleton holds no state; all working state
 * lives in the RelationHead and RelationDetail objects passed in.
 */
package kd.bos.ext.tmc.duplicatecheck.buildbillinfo;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetCode;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetDB;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.pojo.RelationDetail;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.pojo.RelationHead;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @description 构建目标单到源单关系，现在约定：
 * 一、导入属性映射的源单id和源分录id，均存放在目标单分录(head代表表头本身)中；
 * 方案1：所有存放源单类型（单据，单据key，单据id）的分录，有且仅有一个存放；
 * 方案2：所有存放源单分录类型（单据，单据key，单据id）的分录，有且仅有一个存放；
 * 否则无法解析
 * 二、其他情况使用已开发的映射，不支持下推中间单据的情况。
 */
public class BillRelation {
    protected static final Log logger = LogFactory.getLog(BillRelation.class);

    // 本类不做缓存，仅依赖基础服务进行缓存
    static class Singleton {
        /**
         * Holder-class idiom: the instance is created when Singleton is first loaded, on the first
         * getInstance call, and JVM class initialization makes that creation happen exactly once.
         */
        private static BillRelation instance = new BillRelation();
    }

    public static BillRelation getInstance() {
        return Singleton.instance;
    }

    /**
     * Groups the source bill ids of all target bills under the key sType + "!" + tType. Example:
     * two bills of target type B whose sources are type A with ids {1,2} and {2,3} give {"A!B":
     * [1,2,3]}. Returns null for a null array and an empty map when no bill has a source.
     */
    public Map<String, Set<Long>> getsIds(DynamicObject[] tbills, RelationHead relHead) {
        if (tbills == null) {
            return null;
        }
        logger.info("{}begin_getsIds.", "duplicatePushCheck:");

        Map<String, Set<Long>> returns = new HashMap<>(tbills.length);
        List<RelationDetail> relDetails = getRelationDetails(tbills, relHead);
        for (RelationDetail relDetail : relDetails) {
            DuplicateSetInfo setInfo = relDetail.getRelationInfo();
            // getsIds() is null when getsBills found no source location, so such bills add no key
            // at all rather than an empty set.
            if (relDetail.getsIds() != null) {
                Set<Long> sbillIds = returns.computeIfAbsent(setInfo.getsType() + "!" + setInfo.gettType(), k -> {
                    return new HashSet<>(tbills.length);
                });
                sbillIds.addAll(relDetail.getsIds());
            }
        }

        logger.info("{}end_getsIds_returns:{}", "duplicatePushCheck:", returns == null ? 0 : returns.size());
        return returns;
    }


    /**
     * Builds one RelationDetail per target bill in array order; source entry ids are cleared
     * afterwards because getsIds only needs source bill ids.
     */
    private List<RelationDetail> getRelationDetails(DynamicObject[] tbills, RelationHead relHead) {
        if (tbills == null) {
            return null;
        }

        List<RelationDetail> returns = new ArrayList<>(tbills.length);

        RelationDetail relDetail;
        for (DynamicObject tbill : tbills) {
            relDetail = getRelationDetail(tbill, relHead);
            // 不需要保存源分录id字段
            relDetail.setsEntryIds(null);
            returns.add(relDetail);
        }

        logger.info("{}end_getRelationDetails:{}", "duplicatePushCheck:", returns == null ? 0 : returns.size());
        return returns;
    }

    /**
     * The target id is set after the source lookup, so sIds may be null while tId is still filled
     * in.
     */
    public RelationDetail getRelationDetail(DynamicObject tbill, RelationHead relHead) {
        RelationDetail relDetail = new RelationDetail();
        relDetail.setsIds(getsBills(tbill, relHead, relDetail));
        relDetail.settId(tbill.getLong("id"));
        return relDetail;
    }


    /**
     * Needs relDetail to still carry the source entry ids found by getRelationDetail; when they
     * are null or empty the pushed entity is "head".
     */
    public void setRelationDetail(DynamicObject sbill, RelationHead relHead, RelationDetail relDetail) {
        // 获取s单下推的分录名称
        relDetail.getRelationInfo().setsPushEntity(getsPushEntity(sbill, relHead, relDetail));
    }


    /**
     * Order matters: the location lookup must run first because it sets hasSourceBill and the
     * position and field names that the id read below depends on.
     */
    private Set<Long> getsBills(DynamicObject tbill, RelationHead relHead, RelationDetail relDetail) {
        // 获取关联关系位置
        getsBillInfo(tbill, relHead, relDetail);
        if (!relDetail.isHasSourceBill()) {
            return null;
        }
        // 获取源单类型
        relDetail.getRelationInfo().setsType(getsBillType(tbill, relHead));
        // 获取目标单类型
        relDetail.getRelationInfo().settType(getBillType(tbill));

        // 获取源单id
        if (relDetail.istsIdinHead()) {
            // Header case: a single source id read from the target bill's own field.
            return Sets.newHashSet(tbill.getLong(relDetail.getRelationInfo().gettsIdField()));
        } else {
            return getSBillIdInEntry(tbill, relDetail);
        }
    }

    /**
     * Reads the source id field from every row of the entry named by tsIdPos; equal ids across
     * rows collapse into one element.
     */
    private Set<Long> getSBillIdInEntry(DynamicObject tbill, RelationDetail relDetail) {
        DuplicateSetInfo relationInfo = relDetail.getRelationInfo();
        DynamicObjectCollection tbEntrys = tbill.getDynamicObjectCollection(relationInfo.gettsIdPos());
        Set<Long> returns = new HashSet<>(16);
        tbEntrys.forEach(o -> {
            returns.add(o.getLong(relationInfo.gettsIdField()));
        });
        return returns;
    }


    /**
     * @param bill    单据
     * @param relHead 关联关系
     * @return 源单类型
     * @description 获取源单类型
     */
    private String getsBillType(DynamicObject bill, RelationHead relHead) {
        // Positions map to ordered field lists; the outer map is a HashMap from iniRelationMap, so
        // positions are not tried in insertion order, while fields within one position keep their
        // order.
        Map<String, LinkedHashSet<String>> sTypeFields = relHead.getInitsTypeFields();
        for (Map.Entry<String, LinkedHashSet<String>> sTypeField : sTypeFields.entrySet()) {
            for (String sTypeFd : sTypeField.getValue()) {
                if (StringUtils.isBlank(sTypeFd)) {
                    continue;
                }
                String sTypePos = sTypeField.getKey();
                // A blank or "head" position means the field sits on the bill header; any other
                // position is an entry whose rows are scanned until the first non-blank value.
                if (StringUtils.isNotBlank(sTypePos) && !"head".equalsIgnoreCase(sTypePos)) {
                    for (DynamicObject sTypeEntry : bill.getDynamicObjectCollection(sTypePos)) {
                        if (StringUtils.isNotBlank(sTypeEntry.getString(sTypeFd))) {
                            // 源单据类型存在，则直接返回结果
                            return mapSrcType(sTypeEntry.getString(sTypeFd), relHead);
                        }
                    }
                } else if (StringUtils.isNotBlank(bill.getString(sTypeFd))) {
                    // 源单据类型存在，则直接返回结果
                    return mapSrcType(bill.getString(sTypeFd), relHead);
                }
            }
        }
        // No type field held a value, so the empty string becomes the sType part of the grouping
        // key in getsIds.
        return "";
    }

    /**
     * @param bill 单据
     * @return
     * @description 目标单据类型
     */
    private String getBillType(DynamicObject bill) {
        // The target type is the runtime entity name of the bill, not a configured value.
        return bill.getDynamicObjectType().getName();
    }

    /**
     * @description 获取s单的下推分录名称
     */
    private String getsPushEntity(DynamicObject sBill, RelationHead relHead, RelationDetail relDetail) {
        Set<Long> sEntryIds = relDetail.getsEntryIds();
        // No recorded source entry ids means the push came from the source header.
        if (sEntryIds == null || sEntryIds.size() == 0) {
            return "head";
        }
        // Candidates come from getEntryName, which always includes "head"; that name is skipped
        // here because head is already the fallback result.
        Set<String> sEntryNames = relHead.getsEntryNames();
        for (String sEntryName : sEntryNames) {
            if ("head".equalsIgnoreCase(sEntryName)) {
                continue;
            }
            DynamicObjectCollection sEntryLists = sBill.getDynamicObjectCollection(sEntryName);
            Set<Long> sBillEntryIds = sEntryLists.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            // The first entry whose row ids share at least one id with the recorded source entry
            // ids is chosen; Set iteration order decides which entry wins when several match.
            if (isExist(sBillEntryIds, sEntryIds)) {
                return sEntryName;
            }
        }
        return "head";
    }

    /**
     * Destructive: retainAll trims a to the intersection, so callers pass a throwaway set, here
     * the freshly collected row ids.
     */
    private boolean isExist(Set<Long> a, Set<Long> b) {
        if (a == null || a.size() == 0) {
            return false;
        }
        if (b == null || b.size() == 0) {
            return false;
        }
        a.retainAll(b);
        return a.size() > 0;
    }

    /**
     * @description 获取获取单据，相关源单信息
     */
    private void getsBillInfo(DynamicObject tBill, RelationHead relHead, RelationDetail relDetail) {
        // 获取 源单和上游单据关联行（分录行id--）
        getsEntryIdPos(tBill, relHead, relDetail);
        // 获取 源单id
        getsIdPos(tBill, relHead, relDetail);
    }


    /**
     * 获取 源单中使用哪个分录存放，上层单据源分录ID
     */
    private void getsEntryIdPos(DynamicObject tBill, RelationHead initParams, RelationDetail params) {
        // 列举所有  分录的sEntryIdField字段
        Map<String, LinkedHashSet<String>> tbillEntrys = initParams.getInitsEntryIdFields();
        // Each non-head position and field is checked in turn, and every hit replaces the previous
        // one through setEntry, so the last matching entry and field pair wins.
        for (Map.Entry<String, LinkedHashSet<String>> tbillEntry : tbillEntrys.entrySet()) {
            for (String field : tbillEntry.getValue()) {
                if (!"head".equalsIgnoreCase(tbillEntry.getKey())) {
                    setEntryIdPos(tbillEntry.getKey(), field, tBill, params);
                }
            }
        }

        LinkedHashSet<String> idFields = tbillEntrys.get("head");
        // 上层单据源分录ID， 存在传递关系
        if (CollectionUtils.isEmpty(params.getsEntryIds()) && idFields != null) {
            for (String field : idFields) {
                if (StringUtils.isNotBlank(field) && tBill.getLong(field) > 0) {
                    setEntry("head", field, Sets.newHashSet(tBill.getLong(field)), params);
                    return; // 取到其中一个就退出
                }
            }
        }
    }

    /**
     * Only positive ids are collected, so zero or unset link fields are ignored; a position with
     * no positive id leaves relDetail unchanged.
     */
    private void setEntryIdPos(String entity, String field, DynamicObject tBill, RelationDetail relDetail) {
        // 存放上层单据源分录ID，单据行可能存在多套
        DynamicObjectCollection tbEntrys = tBill.getDynamicObjectCollection(entity);
        Set<Long> sentryIds = new HashSet<>(tbEntrys.size());
        for (DynamicObject tbEntry : tbEntrys) {
            if (StringUtils.isNotBlank(field) && tbEntry.getLong(field) > 0L) {
                sentryIds.add(tbEntry.getLong(field));
            }
        }
        if (sentryIds.size() > 0) {
            setEntry(entity, field, sentryIds, relDetail);
        }
    }

    /**
     * Records where the source entry ids came from and marks the bill as having a source;
     * sEntryIds is replaced, not merged.
     */
    private void setEntry(String entity, String field, Set<Long> sentryIds, RelationDetail relDetail) {
        relDetail.getRelationInfo().settPushedEntity(entity);
        relDetail.setsEntryIds(sentryIds);
        relDetail.getRelationInfo().settsEntryidField(field);
        relDetail.setHasSourceBill(true);
    }

    /**
     * tPushedEntity is only set when blank, so a position already recorded by setEntry during the
     * entry-id scan takes precedence over the source-id position.
     */
    private void setHead(String entity, String field, RelationDetail relDetail) {
        if (StringUtils.isBlank(relDetail.getRelationInfo().gettPushedEntity())) {
            relDetail.getRelationInfo().settPushedEntity(entity);
        }
        relDetail.getRelationInfo().settsIdPos(entity);
        relDetail.getRelationInfo().settsIdField(field);
        relDetail.setHasSourceBill(true);
    }

    /**
     * @description 获取目标单 sType,tType 的源单id
     */
    private void getsIdPos(DynamicObject tBill, RelationHead initParams, RelationDetail params) {

        // Same scan shape as getsEntryIdPos: each matching entry position overwrites tsIdPos and
        // tsIdField, so the last match wins.
        Map<String, LinkedHashSet<String>> tbillEntrys = initParams.getInitsIdFields();
        for (Map.Entry<String, LinkedHashSet<String>> tbillEntry : tbillEntrys.entrySet()) {
            for (String field : tbillEntry.getValue()) {
                if (!"head".equalsIgnoreCase(tbillEntry.getKey())) {
                    setsIdPos(tbillEntry.getKey(), field, tBill, params);
                }
            }
        }
        //  表体存在字段下推的情况，即拉单关系需要与 下推字段关联起来进行
        LinkedHashSet<String> idFields = tbillEntrys.get("head");
        // Header fields are consulted only when the entry scan left the id field or its position
        // empty; the first header field with a positive value is taken.
        if ((StringUtils.isEmpty(params.getRelationInfo().gettsIdField()) || StringUtils.isEmpty(params.getRelationInfo().gettsIdPos())) && idFields != null) {
            for (String field : idFields) {
                if (tBill.getLong(field) > 0) {
                    setHead("head", field, params);
                    return;  // 取到其中一个就退出
                }
            }
        }
    }

    /**
     * One row with a positive value is enough to choose this entry and field as the source id
     * location; the ids themselves are read later in getSBillIdInEntry.
     */
    private void setsIdPos(String entity, String field, DynamicObject tBill, RelationDetail relDetail) {
        DynamicObjectCollection tbEntrys = tBill.getDynamicObjectCollection(entity);
        for (DynamicObject tbEntry : tbEntrys) {
            if (tbEntry.getLong(field) > 0) {
                setHead(entity, field, relDetail);
                return;  // 取到其中一个就退出
            }
        }

    }

    /**
     * Only entries whose tType equals targetBillType, ignoring case, add their id, entry-id and
     * type fields, each under its own position key; LinkedHashSet drops repeated field names and
     * keeps first-seen order.
     */
    private void mixDuplicateEntrySet(List<DuplicateSetInfo> existDupSets, String targetBillType, RelationHead curParams) {
        if (existDupSets != null && existDupSets.size() > 0) {
            existDupSets.forEach(e -> {
                if (StringUtils.isNotBlank(e.gettsIdField()) && targetBillType.equalsIgnoreCase(e.gettType())) {
                    LinkedHashSet<String> ids = curParams.getInitsIdFields().computeIfAbsent(e.gettsIdPos(), k -> {
                        return new LinkedHashSet<>(16);
                    });
                    ids.add(e.gettsIdField());
                }
                if (StringUtils.isNotBlank(e.gettsEntryidField()) && targetBillType.equalsIgnoreCase(e.gettType())) {
                    LinkedHashSet<String> entryIds = curParams.getInitsEntryIdFields().computeIfAbsent(e.gettPushedEntity(), k -> {
                        return new LinkedHashSet<>(16);
                    });
                    entryIds.add(e.gettsEntryidField());
                }
                if (StringUtils.isNotBlank(e.gettsTypeField()) && targetBillType.equalsIgnoreCase(e.gettType())) {
                    LinkedHashSet<String> sTypeFields = curParams.getInitsTypeFields().computeIfAbsent(e.gettsTypePos(), k -> {
                        return new LinkedHashSet<>(16);
                    });
                    sTypeFields.add(e.gettsTypeField());
                }
                // Runs for every entry, matched or not, so a type field that already holds the
                // form id maps to itself in mapSrcType.
                curParams.getSrcTypeMaps().put(e.getsType(), e.getsType());
            });
        }
    }

    /**
     * Must be called before getsIds or getRelationDetail, which read the maps set up here;
     * sEntryNames stays unset when sType is blank.
     */
    public RelationHead iniRelationHead(String sType, String tType) {
        RelationHead curParams = new RelationHead();
        // 1.设置关联字段
        iniRelationMap(sType, tType, curParams);
        if (StringUtils.isNotBlank(sType)) {
            // 2.设置源单分录
            curParams.setsEntryNames(getEntryName(sType));
        }
        return curParams;
    }

    private Set<String> getEntryName(String formId) {
        DynamicObject dy = null;
        try {
            // An empty instance is created only to read the form's metadata; any failure, such as
            // an unknown form id, becomes a KDBizException naming formId.
            dy = BusinessDataServiceHelper.newDynamicObject(formId);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有类型为%1$s的源单类型，防重检查失败。", "BillRelation_1", "bos-ext-tmc"), formId));
        }
        DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
        Set<String> returns = new HashSet<>(16);
        returns.add("head");
        // Only top-level entry properties are collected; "head" is always added, so the result is
        // never empty.
        for (IDataEntityProperty property : propertys) {
            if (property instanceof EntryProp) {
                returns.add(property.getName());
            }
        }
        return returns;
    }

    /**
     * @description 设置两个单据间的关系
     */
    private void iniRelationMap(String sType, String tType, RelationHead curParams) {
        curParams.setInitsIdFields(new HashMap<>(16));
        curParams.setInitsEntryIdFields(new HashMap<>(16));
        curParams.setInitsTypeFields(new HashMap<>(16));
        // The source type map is queried from the database on every call, since this class keeps
        // no cache.
        curParams.setSrcTypeMaps(getScrTypeMap());

        // 1.从代码开发部分查询关联信息
        final List<DuplicateSetInfo> existDupSets = DuplicateSetCode.getInstance().getDuplicateSetInfo(sType, tType);
        // Code-defined relations are merged before database ones, so within each position their
        // field names come first and are tried first.
        mixDuplicateEntrySet(existDupSets, tType, curParams);

        // 2.从基础资料部分查询关联信息
        final List<DuplicateSetInfo> existDupSets2 = DuplicateSetDB.getInstance().getDuplicateSetInfo(sType, tType);
        mixDuplicateEntrySet(existDupSets2, tType, curParams);
    }

    /**
     * @description  根据源单类型显示值获取源单类型
     */
    private String mapSrcType(String sType, RelationHead relHead) {
        // Unmapped display values, or ones mapped to a blank form id, yield "", the same result as
        // a missing type.
        String scrType = relHead.getSrcTypeMaps().get(sType);
        return StringUtils.isNotBlank(scrType) ? scrType : "";
    }

    private Map<String, String> getScrTypeMap() {
        Map<String, String> returns = new HashMap<>(16);
        String selFields = "srctypeformid,srctypeshow";
        // Reads every row without a filter, and try-with-resources closes the DataSet; if two rows
        // share a display value, the row read later overwrites the earlier one.
        try (DataSet ds = QueryServiceHelper.queryDataSet("BillRelation.GetScrTypeMap", "cas_dupsrctypemap", selFields, null, null);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                returns.put(row.getString("srctypeshow"), row.getString("srctypeformid"));
            }
            return returns;
        }
    }
}
