/*
 * Runs as an operation business rule that checks each bill against the enabled black/white lists
 * of fbd_pandamenu whose scheme entries target the bill's entity. For each bill it selects lists
 * by main org and loads their scheme entries for that entity. For every scheme that covers the
 * current operation and whose condition the bill meets, it compares one bill field with the list's
 * menu entries and records a PandaCheckResult. The results are sorted; the first is written back
 * to the bill, and to its stored copy when one exists, and raises an error if it is marked as
 * controlling. Field values come from the in-memory bill when it has the property, otherwise from
 * the cached stored copy.
 */
package kd.bos.ext.tmc.bizrule.fbd.pandalist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-bill state: each bill's results live in a list local to the validator loop, and
 * billEntityType comes from the rule base class.
 */
public class PandaListCtrlAction extends AbstractOpBizRuleAction {

    private static final Log logger = LogFactory.getLog(PandaListCtrlAction.class);

    /**
     * 黑白名单元数据
     */
    private static final String PANDA_MENU = "fbd_pandamenu";
    private static final String DOT = ".";
    /**
     * Offset added to the score of a contains-style match, so exact matches score 0 to 2 and
     * contains matches score 3 to 5 once the menu field score is added.
     */
    private static final int MATCH_FIELD_NUM = 3;

    /**
     * Registers one anonymous validator, which performs all matching and the write-back for the
     * bills in the operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    // Collects every matching scheme across all lists for this bill; only the
                    // first one after sorting is acted on.
                    List<PandaCheckResult> results = new ArrayList<PandaCheckResult>(16);
                    DynamicObject bill = dataEntity.getDataEntity();
                    logger.info("单据【{}】开始匹配", bill.get("billno"));

                    // A saved bill is reloaded from cache so that fields missing from the
                    // operation's partial bill can still be read; a new bill, or a cache miss,
                    // falls back to the bill itself.
                    DynamicObject cache = bill;
                    if (Objects.nonNull(bill.getPkValue()) && EmptyUtil.isNoEmpty(bill.getPkValue())) {
                        cache = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(), billEntityType);
                        cache = Objects.isNull(cache) ? bill : cache;
                    }

                    Collection<DynamicObject> pandaList = loadPandaMenuByEntity(billEntityType.getName(), getBillMainOrgId(cache));

                    // A bill with no applicable list is left alone: nothing is written back and no
                    // error is added.
                    if (CollectionUtils.isEmpty(pandaList)) continue;

                    List<Object> pandaIds = pandaList.stream().map(t -> t.get("id")).collect(Collectors.toList());
                    Map<String, List<DynamicObject>> schemaMap = loadPandaSchemaByEntity(billEntityType.getName(), pandaIds);

                    for (DynamicObject panda : pandaList) {
                        // Scheme entries are looked up by list number, so the map's keys must
                        // match the number field of the lists loaded above.
                        match(operateKey, bill, cache, panda, schemaMap.get(panda.getString("number")), results);
                    }

                    if (CollectionUtils.isNotEmpty(results)) {
                        // The order comes from PandaCheckResult's own comparison, and index 0 is
                        // taken as the governing result.
                        Collections.sort(results);
                        PandaCheckResult result = results.get(0);
                        logger.info("单据【{}】匹配名单【{}】执行方案【{}】", bill.get("billno"), result.getPandaNumber(), result.getSchemaName());
                        doWriteBack(bill, result);

                        // The write-back above happens even when the result does not block the
                        // operation.
                        if (result.getControl()) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "该操作已经被黑白名单管控，黑白名单编码：%s。",
                                    "PandaListCtrlAction_1", "bos-ext-tmc",
                                    result.getPandaNumber())
                            );
                        }
                    }
                }
            }
        });
    }


    /**
     * Returns 0 when the entity declares no main-org field, the bill's type has no such property,
     * or the org is empty; 0 is then passed to the base-data filter as the org.
     */
    private Long getBillMainOrgId(DynamicObject bill) {
        String mainOrg = billEntityType.getMainOrg();
        if (   StringUtils.isBlank(mainOrg) || Objects.isNull(bill.getDataEntityType())
                || Objects.isNull(bill.getDataEntityType().getProperties())) {
            return 0L;
        }

        if (! bill.getDataEntityType().getProperties().containsKey(mainOrg)
                || Objects.isNull(bill.getDynamicObject(mainOrg))) {
            return 0L;
        }

        // Assumes the org's primary key is a Long.
        return (Long)bill.getDynamicObject(mainOrg).getPkValue();
    }

    /**
     * 获取该实体和组织维度下的封装好的名单
     * */
    private Collection<DynamicObject> loadPandaMenuByEntity(String entityType, Long orgId) {
        logger.info("加载单据类型【{}】，创建组织【{}】", entityType, orgId);
        // Keeps only enabled lists that are visible to the org under the base-data sharing rules
        // and that have at least one scheme entry for this entity.
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(PANDA_MENU, orgId);
        if (Objects.nonNull(baseDataFilter)) {
            filter.and(baseDataFilter);
        }
        filter.and("schemeentry.bizbill", "=", entityType);
        String selectProp = "id,number,menuprop,biztype,createorg,menuentry,menuentry.menuno,menuname,menucusname";
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache(PANDA_MENU, selectProp, filter.toArray());
        if (Objects.isNull(setBills)) {
            return Collections.emptyList();
        }
        return setBills.values();
    }


    /**
     * 获取在该实体方案下的执行方案
     * */
    private Map<String, List<DynamicObject>> loadPandaSchemaByEntity(String entityType, List<Object> pandaIds) {
        QFilter filter = new QFilter("id", "in", pandaIds);
        String selectProp = "number,schemeentry,schemename,bizbill,billcheck,billmatchidfield,billmatchfield,matchway," +
                "menumatchfield,billconditionval_tag,scheme,billnotifyfield,matchtip";
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache(PANDA_MENU, selectProp, filter.toArray());
        if (Objects.isNull(setBills)) {
            return Collections.emptyMap();
        }

        // Maps each list number to just those of its scheme entries whose bizbill number equals
        // the entity, dropping entries meant for other bills.
        return setBills.values().stream().collect(Collectors.toMap(t -> t.getString("number"),
                t -> t.getDynamicObjectCollection("schemeentry").stream().filter(
                    w -> entityType.equals(w.getString("bizbill.number"))
                ).collect(Collectors.toList())
        ));
    }


    /**
     * Appends a result for each scheme that passes the operation and condition filters and whose
     * field comparison yields a score of 0 or more.
     */
    private void match(String operateKey, DynamicObject bill, DynamicObject cache, DynamicObject pandaList,
                       List<DynamicObject> schemeList, List<PandaCheckResult> results) {
        Boolean isWhiteList = pandaList.getString("menuprop").equals("W");
        DynamicObjectCollection menuList = pandaList.getDynamicObjectCollection("menuentry");
        // Org score is 0 when the list's creating org is the bill's main org, otherwise 1.
        Integer orgMatch = getOrgMatch(cache, pandaList);
        String billno = bill.getString("billno");
        String pandaNo = pandaList.getString("number");
        // Wrapping the key in commas makes billcheck match whole keys only: with billcheck
        // ",submit,audit," the key "audit" matches, but a key that is only part of "submit" does
        // not.
        String opCheck = "," + operateKey + ",";

        for (DynamicObject schema : schemeList) {
            String schemaName = schema.getString("schemename");
            String billcheck = schema.getString("billcheck");

            if (! billcheck.contains(opCheck)) {
                logger.info("单据【{}】匹配名单【{}】方案【{}】操作过滤", billno, pandaNo, schemaName);
                continue;
            }

            if (! isFilterBill(schema.getString("billconditionval_tag"), bill, cache)) {
                logger.info("单据【{}】匹配名单【{}】方案【{}】条件过滤", billno, pandaNo, schemaName);
                continue;
            }
            // A new result per scheme, so results from different schemes of one list never share a
            // score or control flag.
            PandaCheckResult result = new PandaCheckResult(isWhiteList, orgMatch);

            String fieldKey = schema.getString("billmatchfield");
            // The field is read from the bill if its first path segment exists there, else from
            // the cached copy; a read failure yields null, which counts as blank.
            String billField =getBillDynamicSafeString(getBillDynamicObject(bill, cache, fieldKey), fieldKey);
            processCheckResult(result, billField, schema, menuList);


            // Whitelist scores are never negative, so every whitelist scheme that passes the
            // filters is added, matched or not; only a blacklist with no hit is dropped here.
            if (result.getMatchType() >= 0) {
                result.setPandaNumber(pandaList.getString("number"));
                result.setSchemaName(schemaName);
                result.setBillMatchIdField(schema.getString("billmatchidfield"));
                result.setBillNotifyField(schema.getString("billnotifyfield"));
                result.setMatchTip(schema.getString("matchtip"));
                logger.info("单据【{}】匹配名单【{}】方案【{}】成功匹配", billno, pandaNo, schemaName);
                results.add(result);
            } else {
                logger.info("单据【{}】匹配名单【{}】方案【{}】字段过滤", billno, pandaNo, schemaName);
            }
        }
    }


    /**
     * Only the part before the first dot decides the source: for "org.number" the bill is used
     * when its type has an "org" property.
     */
    private DynamicObject getBillDynamicObject(DynamicObject bill, DynamicObject cache, String key) {
        int idx = key.indexOf(DOT);
        key = idx > 0 ? key.substring(0, idx) : key;
        return bill.getDataEntityType().getProperties().containsKey(key)? bill : cache;
    }


    /**
     * Sets the score and the control flag; a blacklist that misses keeps score -1 and its control
     * flag is never set.
     */
    private void processCheckResult(PandaCheckResult result, String billField, DynamicObject schema,
                                    List<DynamicObject> menuList) {
        String controlScheme = schema.getString("scheme");

        if (result.getWhiteList()) {
            setWhiteMatchScore(billField, schema, menuList, result);
            Boolean match = result.getMatch();
            // Scheme "Y" controls when the value is on the whitelist, "R" controls when it is not;
            // any other scheme value never controls.
            boolean isControl = ("Y".equals(controlScheme) && match) || ("R".equals(controlScheme) && ! match);
            result.setControl(isControl);
        } else {
            // For a blacklist, control depends only on a hit and on the scheme being "Y".
            int matchScore = getMatchBillList(billField, schema, menuList);
            result.setMatchType(matchScore);
            if (matchScore >= 0) {
                result.setMatchType(matchScore);
                result.setControl("Y".equals(controlScheme));
            }
        }
    }

    /**
     * Scores the scheme from the match way and menu field alone, then records separately whether
     * the bill value was found.
     */
    private void setWhiteMatchScore(String billField, DynamicObject schema,
                                    List<DynamicObject> menuList, PandaCheckResult result) {
        String matchWay = schema.getString("matchWay");
        String menuField = schema.getString("menumatchfield");

        // Exact way "E" adds 0 and any other way adds 3; for example a contains match on menuname
        // scores 3 + 1 = 4.
        int wayScore = "E".equals(matchWay) ? 0 : MATCH_FIELD_NUM;
        int menuScore = getMenuScore(menuField);
        boolean isMatch;
        if (StringUtils.isBlank(billField)) {
            isMatch = false;
        } else {
            // Blank menu values are skipped; menucusname entries may hold several names, split on
            // ASCII or full-width semicolons, so "A；B;C" becomes A, B and C.
            List<String> menuValList = menuList.stream().map(t -> t.getString(menuField))
                    .filter(StringUtils::isNotBlank)
                    .flatMap(t -> {
                       if ("menucusname".equals(menuField)) {
                           return Arrays.stream(StringUtils.split(t.replaceAll("；", ";"), ";"));
                       }
                       return Stream.of(t);
                    }).collect(Collectors.toList());
            // Exact means equal to one menu value; any other way means the bill value contains
            // some menu value as a substring.
            isMatch = "E".equals(matchWay) ? menuValList.contains(billField) : menuValList.stream().anyMatch(billField::contains);
        }
        result.setMatchType(wayScore + menuScore);
        result.setMatch(isMatch);
    }

    /**
     * Returns -1 when the value is blank or nothing matches, otherwise the match score used for
     * sorting.
     */
    private int getMatchBillList(String billField, DynamicObject schema, List<DynamicObject> menuList) {
        if (StringUtils.isBlank(billField)) {
            return -1;
        }
        String matchWay = schema.getString("matchWay");
        String menuField = schema.getString("menumatchfield");
        int menuScore = getMenuScore(menuField);

        // Builds the menu values in the same way as the whitelist path, including the semicolon
        // split for menucusname.
        List<String> menuValList = menuList.stream().map(t -> t.getString(menuField)).filter(StringUtils::isNotBlank)
                .flatMap(t -> {
                    if ("menucusname".equals(menuField)) {
                        return Arrays.stream(StringUtils.split(t.replaceAll("；", ";"), ";"));
                    }
                    return Stream.of(t);
                }).collect(Collectors.toList());
        // Only "E" and "M" are handled here; any other way returns -1 and so never hits.
        if ("E".equals(matchWay)) {
            if (menuValList.contains(billField)) {
                return menuScore;
            }
        } else if ("M".equals(matchWay)) {
            for (String menuVal : menuValList) {
                if (billField.contains(menuVal)) {
                    // Returns on the first menu value contained in the bill value, e.g. a bill
                    // value "North Trading Co" and a menu value "North" on menuname give 3 + 1 =
                    // 4.
                    return MATCH_FIELD_NUM + menuScore;
                }
            }
        }
        return -1;
    }

    /**
     * menuno scores 0, menuname 1, and any other field, such as menucusname, 2.
     */
    private int getMenuScore(String menuVal) {
        switch (menuVal) {
            case "menuno":
                return 0;
            case "menuname":
                return 1;
            default:
                return 2;
        }
    }



    /**
     * Called with the cached copy, so the org is read from the most complete version of the bill.
     */
    private Integer getOrgMatch(DynamicObject bill, DynamicObject pandaList) {
        String createOrg = pandaList.getDynamicObject("createorg").getString("number");
        String mainOrg = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrg)) {
            Object orgVal = getBillDynamicValSafe(bill, mainOrg);
            if (Objects.nonNull(orgVal)) {
                DynamicObject org = (DynamicObject)orgVal;
                String billOrg = org.getString("number");
                // Compares org numbers rather than ids; a missing or unreadable org also gives 1.
                return createOrg.equals(billOrg) ? 0 : 1;
            }
        }
        return 1;
    }

    /**
     * Turns a failed property read into null so that an unknown key does not abort validation.
     */
    private Object getBillDynamicValSafe(DynamicObject object, String key) {
        try {
            return object.get(key);
        } catch (Exception e) {
            logger.info("单据【{}】获取值【{}】失败", object.get("billno"), key);
            return null;
        }
    }

    /**
     * Handles dotted keys through a multi-basedata field by joining the nested value of every
     * selected item; other keys, dotted or not, go straight to getString.
     */
    private String getBillDynamicSafeString(DynamicObject object, String key) {
        try {
            if (key.contains(".")) {
                int idx = key.indexOf(".");
                String entity = key.substring(0, idx);
                Object enObj = object.get(entity);
                // Each entry of a multi-basedata collection holds the referenced record under
                // fbasedataid, and the rest of the key is resolved on it recursively.
                if (enObj instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection mulBase = (MulBasedataDynamicObjectCollection)enObj;
                    List<String> multiList = new ArrayList<>(mulBase.size());
                    for (int i = 0; i < mulBase.size(); i++) {
                        Object typeObj = mulBase.get(i).get("fbasedataid");
                        if (typeObj instanceof DynamicObject) {
                            multiList.add(getBillDynamicSafeString((DynamicObject)typeObj, key.substring(idx + 1)));
                        }
                    }
                    // With two selected items named X and Y and key "items.name", the result is
                    // "X;Y".
                    return StringUtils.join(multiList, ";");
                }
            }
            return object.getString(key);
        } catch (Exception e) {
            logger.info("单据【{}】获取值【{}】失败", object.get("billno"), key);
            return null;
        }
    }

    /**
     * 过滤条件
     */
    private boolean isFilterBill(String filterStr, DynamicObject bill, DynamicObject cache) {
        // A scheme without a condition applies to every bill.
        if (StringUtils.isBlank(filterStr)) return true;

        CRCondition targetCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        ConditionFactory conditionFactory = new ConditionFactory();
        conditionFactory.init(targetCondition, billEntityType.getName());
        // The condition is evaluated against a flat object holding only the fields it references,
        // each copied from the bill or the cached copy.
        DynamicObject obj = convertToPlainObject(bill, cache, getAllFields(targetCondition));
        return conditionFactory.isMatchCondition(obj);
    }
    /**
     * 获得条件里的所有字段
     */
    private List<String> getAllFields(CRCondition targetCondition) {

        // A set removes repeated field names; a condition with no rows contributes no fields.
        Set<String> fields = Optional.ofNullable(targetCondition.getFilterCondition().getFilterRow()).orElse(Collections.emptyList()).stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toSet());
        // id is always added, even when the condition does not use it.
        fields.add("id");
        return new ArrayList<>(fields);
    }

    /**
     * 根据所要的字段生成一个简单的动态对象
     */
    private DynamicObject convertToPlainObject(DynamicObject bill, DynamicObject cache, List<String> fields) {
        // The dynamic type is built field by field, so each property must be registered before its
        // value is set; beginInit and endInit bracket the raw setValueFast writes.
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        DynamicObject obj = new DynamicObject(dt, true);
        obj.beginInit();
        for (String field : fields) {
            DynamicObject object = getBillDynamicObject(bill, cache, field);
            Class<?> propertyType = getPropertyType(field, object);
            // The full dotted path, such as "org.number", becomes a single flat property name on
            // the plain object.
            DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType, null);
            dt.registerSimpleProperty(property);
            Object val;
            // Multilingual text is stored as its plain string so the condition compares text
            // rather than a locale map.
            if (ILocaleString.class.equals(property.getPropertyType())) {
                val = object.getString(field);
            } else {
                val = object.get(field);
            }
            property.setValueFast(obj, val);
        }
        obj.endInit();
        return obj;
    }

    /**
     * Walks a dotted path one segment at a time and returns the Java type of the last property.
     */
    private Class<?> getPropertyType(String field, DynamicObject bill) {
        int idx = field.indexOf(".");
        if (idx < 0) {
            return ((IDataEntityProperty) bill.getDataEntityType().getProperties().get(field)).getPropertyType();
        } else {
            String refKey = field.substring(0, idx);
            DynamicObject ref = bill.getDynamicObject(refKey);
            if (Objects.isNull(ref)) {
                // An empty referenced object is built from the property's complex type so the
                // nested property type can still be resolved when the reference is unset.
                IComplexProperty refProp = (IComplexProperty) bill.getDataEntityType().getProperties().get(refKey);
                ref = new DynamicObject((DynamicObjectType) refProp.getComplexType());
            }
            return getPropertyType(field.substring(idx + 1), ref);
        }
    }

    /**
     * Marks the in-memory bill first, then updates and saves the stored bill only when its key
     * already exists in the database.
     */
    private void doWriteBack(DynamicObject bill, PandaCheckResult result) {
        String entityType = billEntityType.getName();
        setWriteBackProp(bill, result);
        if (Objects.nonNull(bill.getPkValue()) && EmptyUtil.isNoEmpty(bill.getPkValue())) {
            Object pkVal = bill.getPkValue();
            try {
                // A new bill with an assigned key has no row yet; it receives the values only
                // through the in-memory bill saved by the operation.
                boolean exists = QueryServiceHelper.exists(entityType, pkVal);
                if (exists) {
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(pkVal, entityType);
                    if (Objects.nonNull(object)) {
                        setWriteBackProp(object, result);
                        SaveServiceHelper.save(new DynamicObject[]{object});
                    }
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so a failed write-back never blocks the
                // operation.
                logger.info("单据【{}】还没有持久化成功，失败原因【{}】", pkVal, e.getMessage());
            }
        }
    }

    /**
     * Sets the configured match flag to true and copies the match tip into the notify field, each
     * only when configured and present on the bill.
     */
    private void setWriteBackProp(DynamicObject bill, PandaCheckResult result) {
        if (StringUtils.isNotBlank(result.getBillMatchIdField()) || StringUtils.isNoneBlank(result.getBillNotifyField(), result.getMatchTip())) {
            if (StringUtils.isNotBlank(result.getBillMatchIdField()) && bill.containsProperty(result.getBillMatchIdField())) {
                bill.set(result.getBillMatchIdField(), Boolean.TRUE);
            }

            // The notify field is written only when both the field name and the tip are non-blank.
            if (StringUtils.isNoneBlank(result.getBillNotifyField(), result.getMatchTip()) && bill.containsProperty(result.getBillNotifyField())) {
                bill.set(result.getBillNotifyField(), result.getMatchTip());
            }
        }
    }

}
