/*
 * Evaluates a conversion rule's run condition against source bills, either by querying the bills
 * from the database or by testing a row already in memory. One of the init overloads must be
 * called first, because it fills the shared context and ruleContext fields that both runCondition
 * overloads and the one-argument isMatchCondition read. The query paths compile the run condition
 * and put an id-in filter and the compiled grid filters on the query. They select the primary key
 * plus every source field the two executors use, under short aliases built by addSourceFields, and
 * then run both executors on each returned row. getAllFields, convertToPlainObject and
 * getPropertyType build a flat object that holds only a condition's fields, resolving dotted paths
 * through referenced objects.
 */
package kd.bos.ext.tmc.utils.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConditionFactory {

    private final static Log logger = LogFactory.getLog(ConditionFactory.class);

    /**
     * Supplies the source main entity type: its name is the queried entity, and its primary key is
     * selected and read back.
     */
    protected ConvertContext context;

    /**
     * Supplies the rule compiler whose compiled run condition and rule-condition grid filter
     * executor drive every evaluation.
     */
    protected SingleRuleContext ruleContext;

    /**
     * Separator for the dotted field paths that getPropertyType walks one segment at a time.
     */
    private static final String DOT = ".";
    /**
     * 初始化运行条件对象
     * @param conditionObj 运行条件对象
     * @param entityName 源单实体标识
     */
    public void init(CRCondition conditionObj, String entityName) {
        ConvertContext context = new ConvertContext();
        // The cast requires the entity's metadata to be a BillEntityType; any other type raises a
        // ClassCastException here.
        BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
        context.setSourceMainType(srcMainType);
        // Wraps the condition in a bare rule that carries only the run condition, so the rule
        // compiler has something to compile.
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setRunCondition(conditionObj);
        SingleRuleContext ruleContext = new SingleRuleContext();
        ruleContext.setContext(context);
        ruleContext.setRule(rule);
        // The compiler is built after the rule and context are attached to ruleContext, then
        // stored back on it, because the query methods fetch it through
        // ruleContext.getRuleCompiler().
        ConvertRuleCompiler ruleCompiler = new ConvertRuleCompiler(ruleContext);
        ruleContext.setRuleCompiler(ruleCompiler);
        this.context = context;
        this.ruleContext = ruleContext;
    }

    /**
     * Stores the caller's objects directly, so later changes the caller makes to them are seen by
     * this factory.
     */
    public void init(ConvertContext context, SingleRuleContext ruleContext) {
        this.context = context;
        this.ruleContext = ruleContext;
    }


    /**
     * Handles the case where the expression is a constant true but grid filters exist, so the
     * database query alone decides which ids pass.
     */
    private Set<Long> getIdsOnlyGridFilter(CRConditionCompiler runCondCompiler, Set<Long> srcBillIds) {
        BillEntityType srcMainType = context.getSourceMainType();
        String entityNumber = srcMainType.getName();
        QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
        // Appends the id filter to the list returned by getGridQFilters before converting it to
        // the array passed to the query.
        runCondCompiler.getGridQFilters().add(idFilter);
        QFilter[] filters = runCondCompiler.getGridQFilters().toArray(new QFilter[0]);
        logger.info("getIdsOnlyGridFilter:" + Arrays.toString(filters));
        DynamicObjectCollection col = QueryServiceHelper.query(entityNumber, "id", filters);
        // Logs every returned id on its own line, so large input sets produce one log line per
        // bill.
        for (DynamicObject co : col) {
            logger.info("处理后的ID:" + co.getLong("id"));
        }
        // Ids that are missing from the table or rejected by the filters are absent from the query
        // result and so drop out of the returned set.
        Set<Long> ids = col.stream().map(o -> (o).getLong("id")).collect(Collectors.toSet());
        logger.info("ids:" + ids.size());
        return ids;
    }

    /**
     * 根据“运行条件”过滤
     * @param srcBillIds 源单据ID集合
     * @return 满足运行条件的单据ID集合
     */
    public Set<Long> runCondition(Set<Long> srcBillIds) {
        // The run condition is compiled again on every call; nothing is cached between calls.
        ConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();

        // Shortcut: with no grid filters and an expression compiled to the constant true, every
        // input id passes and the caller's own set is returned without a query.
        if (runCondCompiler.getGridQFilters().isEmpty() && runCondCompiler.getExpressionExecuter() instanceof GetConstValue
                && (Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue()) {
            return srcBillIds;
        } else if (!runCondCompiler.getGridQFilters().isEmpty() && runCondCompiler.getExpressionExecuter() instanceof GetConstValue
                && (Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue()) {
            return getIdsOnlyGridFilter(runCondCompiler,srcBillIds);
        }
        List<QFilter> qFilters = new ArrayList<>();

        BillEntityType srcMainType = context.getSourceMainType();
        String entityNumber = srcMainType.getName();
        // The primary key is registered under its own name so row.get(pkFieldName) can read it
        // back after the query.
        String pkFieldName = srcMainType.getPrimaryKey().getName();
        Map<String, String> fieldAlias = new HashMap<>();
        List<String> selectFields = new ArrayList<>();
        fieldAlias.put(pkFieldName, pkFieldName);
        selectFields.add(pkFieldName);

        // 单据体条件列表执行器
        IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
        // 表头必录及过滤执行器
        IGetValueMode gridFilterExecutor = this.ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
        // Because the key already occupies one map slot, the first extra field gets alias f1; for
        // example, fields billno and org.name become "billno f1" and "org.name f2".
        addSourceFields(expressExecutor.getVars(), selectFields, fieldAlias);
        addSourceFields(gridFilterExecutor.getVars(), selectFields, fieldAlias);
        // Produces a select list such as "id,billno f1,org.name f2".
        String selectString = StringUtils.join(selectFields.toArray(), ",");

        QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
        qFilters.add(idFilter);
        qFilters.addAll(runCondCompiler.getGridQFilters());

        QFilter[] arrQFilters = new QFilter[qFilters.size()];
        arrQFilters = qFilters.toArray(arrQFilters);

        ORM orm = ORM.create();
        DynamicObjectCollection rows = null;
        // Try-with-resources closes the DataSet once its rows are copied into a plain collection,
        // so rows stay usable afterwards.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectString, arrQFilters)) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }

        // Maps each field key to the result property found under its alias, so the executors can
        // look values up by field key even though the columns are named f1, f2 and so on.
        Map<String, DynamicProperty> fieldPropertys = new HashMap<>(fieldAlias.size());
        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
        for (Map.Entry<String, String> aliasItem : fieldAlias.entrySet()) {
            String fldKey = aliasItem.getKey();
            String fldAlias = aliasItem.getValue();
            DynamicProperty property = (DynamicProperty) ((IDataEntityType) dynamicObjectType).getProperties().get(fldAlias);
            fieldPropertys.put(fldKey, property);
        }

        // 内存中创建ID的副本
        Map<String, Long> memIdSet = new HashMap<>(srcBillIds.size());
        // Keyed by the string form of each id, so the key value read from a row, whatever numeric
        // type it comes back as, maps back to the caller's own Long; for example, 1001 becomes
        // "1001" and then the Long from srcBillIds.
        for (Long id : srcBillIds) {
            String idString = String.valueOf(id);
            memIdSet.put(idString, id);
        }
        // 满足运行条件的单据ID
        Set<Long> myBillIds = new HashSet<>();

        for (DynamicObject row : rows) {
            // 有可能会存在内存匹配的情况，把源单据内存中的对象添加进去，避免两个不一样的对象，但 Id 是一致的情况
            if (Boolean.TRUE.equals(expressExecutor.getValue(fieldPropertys, row)) &&
                    Boolean.TRUE.equals(gridFilterExecutor.getValue(fieldPropertys, row))) {
                Object billId = row.get(pkFieldName);
                String idString = String.valueOf(billId);
                Long memBillId = memIdSet.get(idString);
                myBillIds.add(memBillId);
            }
        }
        // Several query rows can belong to one bill, and the set keeps each passing id once.
        return myBillIds;
    }

    /**
     * 根据“运行条件”过滤，返回满足条件的分录ID及其金额
     * @param srcBillIds 源单据ID集合
     * @param amtFieldProp 金额字段
     * @param entryIdFieldProp 分录ID字段
     * @return 分录ID与金额的映射
     */
    public Map<String,BigDecimal> runCondition(Set<Long> srcBillIds, String amtFieldProp, String entryIdFieldProp) {
        // Results are keyed by the string form of the entry id, with the entry's amount as the
        // value.
        Map<String,BigDecimal> myBillIds =new HashMap<>();
        ConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        BillEntityType srcMainType = context.getSourceMainType();
        String entityNumber = srcMainType.getName();
        String pkFieldName = srcMainType.getPrimaryKey().getName();

        List<QFilter> qFilters = new ArrayList<>();
        // The filters are built before the shortcut check so that both the shortcut path and the
        // full path query with the same id and grid filters.
        QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
        qFilters.add(idFilter);
        qFilters.addAll(runCondCompiler.getGridQFilters());

        QFilter[] arrQFilters = new QFilter[qFilters.size()];
        arrQFilters = qFilters.toArray(arrQFilters);

        // Even when the condition is a constant true with no grid filters, a query is still needed
        // to fetch entry ids and amounts for every entry of the listed bills.
        if (runCondCompiler.getGridQFilters().isEmpty() && runCondCompiler.getExpressionExecuter() instanceof GetConstValue
                && (Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue()) {
            ORM orm = ORM.create();
            DynamicObjectCollection rows = null;
            // Selects only the entry id and the amount, by their raw names, since no executor is
            // run on this path.
            try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, entryIdFieldProp+","+amtFieldProp, arrQFilters)) {
                rows = orm.toPlainDynamicObjectCollection(ds);
            }
            for(DynamicObject row : rows){
                Object entryId = row.get(entryIdFieldProp);
                Object amt = row.get(amtFieldProp);
                // The amount is converted through its string form; if two rows share an entry id,
                // the later row's amount overwrites the earlier one.
                myBillIds.put(String.valueOf(entryId),new BigDecimal(String.valueOf(amt)));
            }
            return myBillIds;
        }
        // Unlike the one-argument overload, a constant-true expression with grid filters is not
        // special-cased here; it falls through to full executor evaluation.
        Map<String, String> fieldAlias = new HashMap<>();
        List<String> selectFields = new ArrayList<>();
        // The key, amount and entry id are registered under their own names first, so when the
        // three names differ, addSourceFields begins its aliases at f3.
        fieldAlias.put(pkFieldName, pkFieldName);
        fieldAlias.put(amtFieldProp, amtFieldProp);
        fieldAlias.put(entryIdFieldProp, entryIdFieldProp);

        selectFields.add(pkFieldName);
        selectFields.add(amtFieldProp);
        selectFields.add(entryIdFieldProp);

        // 单据体条件列表执行器
        IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
        // 表头必录及过滤执行器
        IGetValueMode gridFilterExecutor = this.ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
        // A variable whose name is already registered, such as the amount field, is not selected a
        // second time.
        addSourceFields(expressExecutor.getVars(), selectFields, fieldAlias);
        addSourceFields(gridFilterExecutor.getVars(), selectFields, fieldAlias);
        String selectString = StringUtils.join(selectFields.toArray(), ",");

        ORM orm = ORM.create();
        DynamicObjectCollection rows = null;
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), entityNumber, selectString, arrQFilters)) {
            rows = orm.toPlainDynamicObjectCollection(ds);
        }

        Map<String, DynamicProperty> fieldPropertys = new HashMap<>(fieldAlias.size());
        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
        for (Map.Entry<String, String> aliasItem : fieldAlias.entrySet()) {
            String fldKey = aliasItem.getKey();
            String fldAlias = aliasItem.getValue();
            DynamicProperty property = (DynamicProperty) ((IDataEntityType) dynamicObjectType).getProperties().get(fldAlias);
            fieldPropertys.put(fldKey, property);
        }
        for (DynamicObject row : rows) {
            if (Boolean.TRUE.equals(expressExecutor.getValue(fieldPropertys, row)) &&
                    Boolean.TRUE.equals(gridFilterExecutor.getValue(fieldPropertys, row))) {
                // Only passing rows are recorded, keyed the same way as on the shortcut path.
                Object entryId = row.get(entryIdFieldProp);
                Object amt = row.get(amtFieldProp);
                myBillIds.put(String.valueOf(entryId),new BigDecimal(String.valueOf(amt)));
            }
        }
        return myBillIds;
    }


    /**
     * 判断单据是否匹配“运行条件”
     *
     * @param row 源单据行数据
     * @return true 满足“运行条件”，false 不满足“运行条件”
     */
    public Boolean isMatchCondition(DynamicObject row) {
        ConvertRuleCompiler ruleCompiler = ruleContext.getRuleCompiler();
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        // The same shortcut as runCondition; otherwise the compiled grid QFilters are not applied
        // to the row here, and only the two executors are consulted.
        if (runCondCompiler.getGridQFilters().isEmpty() && runCondCompiler.getExpressionExecuter() instanceof GetConstValue
                && (Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue()) {
            return true;
        }

        BillEntityType srcMainType = context.getSourceMainType();
        String pkFieldName = srcMainType.getPrimaryKey().getName();
        Map<String, String> fieldAlias = new HashMap<>();
        fieldAlias.put(pkFieldName, pkFieldName);
        // 单据体条件列表执行器
        IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
        // 表头必录及过滤执行器
        IGetValueMode gridFilterExecutor = this.ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();

        // The row did not come from an aliased query, so each source field maps to its own name
        // and is looked up directly on the row's type.
        for (IVariableMode var : expressExecutor.getVars()) {
            if (var instanceof SourceFieldVariable) {
                fieldAlias.put(var.getVar(), var.getVar());
            }
        }
        for (IVariableMode var : gridFilterExecutor.getVars()) {
            if (var instanceof SourceFieldVariable) {
                fieldAlias.put(var.getVar(), var.getVar());
            }
        }

        Map<String, DynamicProperty> fieldPropertys = new HashMap<>(fieldAlias.size());
        // Properties are taken from the row's own type, so the row must carry every field the
        // executors reference under those exact names.
        DynamicObjectType dynamicObjectType = row.getDynamicObjectType();
        for (Map.Entry<String, String> aliasItem : fieldAlias.entrySet()) {
            String fldKey = aliasItem.getKey();
            String fldAlias = aliasItem.getValue();
            DynamicProperty property = (DynamicProperty) ((IDataEntityType) dynamicObjectType).getProperties().get(fldAlias);
            fieldPropertys.put(fldKey, property);
        }


        // A null from either executor yields false before the Boolean unboxing below; each
        // executor is therefore evaluated twice when the values are not null.
        if (expressExecutor.getValue(fieldPropertys, row) ==null || gridFilterExecutor.getValue(fieldPropertys, row) ==null){
            return false;
        }
        if ((Boolean) expressExecutor.getValue(fieldPropertys, row) &&
                (Boolean) gridFilterExecutor.getValue(fieldPropertys, row)) {
            return true;
        }
        return false;
    }


    /**
     * 用于非标运行条件判断
     * @param condition 运行条件
     * @param row 业务对象
     * @return boolean
     */
    public Boolean isMatchCondition(CRCondition condition, DynamicObject row) {
        // The cast requires the row's type to be a MainEntityType, since FilterBuilder and
        // RowDataModel are built from it.
        MainEntityType mainEntityType = (MainEntityType) row.getDataEntityType();
        FilterCondition filterCondition = condition.getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        String[] scripts = filterBuilder.buildFilterScript();
        // Only the first script produced by the filter builder is used as the formula.
        String expression = scripts[0];

        RowDataModel rowDataModel = new RowDataModel(mainEntityType.getName(), mainEntityType);
        ExpressionParameter expressionParameter = new ExpressionParameter(expression, rowDataModel);
        // The variables are found by parsing the expression against the entity's model, so only
        // the fields the formula references are copied into params.
        Set<String> vars = expressionParameter.getBOSExpression().getVars();
        // 运行条件表达式参数
        Map<String, Object> params = new HashMap<>(16);
        for (String fieldName : vars) {
            Object value = row.get(fieldName);
            // Multilingual values are replaced by their locale value so the formula works on plain
            // strings instead of locale wrappers.
            if (value instanceof OrmLocaleValue) {
                params.put(fieldName, ((OrmLocaleValue) value).getLocaleValue());
            } else {
                params.put(fieldName, value);
            }
        }
        return (Boolean) FormulaEngine.execExcelFormula(expression, params);
    }

    /**
     * Appends "fullPropName alias" for each source-field variable not yet in the map and skips
     * other variable kinds. Because the map is updated inside the loop, a variable that repeats
     * within vars is added once. The index starts at the map's current size and rises only on
     * additions; for example, a map holding {id} and vars [billno, billno, org.name] add "billno
     * f1" and "org.name f2".
     */
    private void addSourceFields(List<IVariableMode> vars, List<String> selectFldStrings,
                                 Map<String, String> fieldAlias) {
        int fieldIndex = fieldAlias.size();
        for (IVariableMode var : vars) {
            if (var instanceof SourceFieldVariable && !fieldAlias.containsKey(var.getVar())) {
                SourceFieldVariable srcField = (SourceFieldVariable) var;
                String fldAlias = "f" + fieldIndex;
                String selectFldString = srcField.getFullPropName() + " " + fldAlias;
                selectFldStrings.add(selectFldString);
                fieldAlias.put(var.getVar(), fldAlias);
                fieldIndex++;
            }
        }
    }

    /**
     * 获取运行条件所有字段
     *
     * @param targetCondition 目标对象
     * @return 所有字段集合
     */
    public List<String> getAllFields(CRCondition targetCondition) {
        // A null filter-row list is treated as empty, and the set drops repeated field names; for
        // example, rows on amount, org.name and amount give {amount, org.name}.
        Set<String> fields = Optional.ofNullable(targetCondition.getFilterCondition().getFilterRow())
                .orElse(Collections.emptyList()).stream().map(SimpleFilterRow::getFieldName) //把每一个SimpleFilterRow 转换成 fieldName
                .collect(Collectors.toSet());
        // id is always included, and the hash set gives the returned list no fixed order.
        fields.add("id");
        return new ArrayList<String>(fields);
    }
    public DynamicObject convertToPlainObject(DynamicObject bill, List<String> fields) {
        // A fresh type is created on each call, so every plain object gets its own set of
        // properties.
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        DynamicObject obj = new DynamicObject(dt, true);
        obj.beginInit();
        for (String field : fields) {
            Class<?> propertyType = getPropertyType(field, bill);
            // A field whose type cannot be resolved, because a referenced object on its path is
            // empty or the property is missing, gets no property at all on the plain object.
            if( propertyType != null ) {
                // The property is named with the full field string, dots included; for example,
                // "org.name" becomes a single flat property.
                DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType, (Object) null);
                dt.registerSimpleProperty(property);
                Object val;
                // For multilingual fields, the value is read with getString so a plain string is
                // stored instead of the locale object.
                if (ILocaleString.class.equals(property.getPropertyType())) {
                    val = bill.getString(field);
                } else {
                    val = bill.get(field);
                }
                property.setValueFast(obj, val);
            }
        }
        obj.endInit();
        return obj;
    }

    /** 根据字段名，获取字段类型，此方法为递归调用，如果字段非常量字段，则会进行递归调用。
     * @param field 字段名，可以向下递归调用
     * @param bill 对象，如果字段非常量字段，则取其父级对象
     * @return 返回字段的数据类型，如果字段对象在bill中为null，则返回null。
     */
    public Class<?> getPropertyType(String field, DynamicObject bill) {
        // Only the first dot splits the path; the remainder is resolved recursively against the
        // referenced object.
        int idx = field.indexOf(DOT);
        if (idx < 0) {
            IDataEntityProperty iDataEntityProperty = bill.getDataEntityType().getProperties().get(field);
            // A field with no matching property on this level's type gives null rather than an
            // exception.
            if (EmptyUtil.isNoEmpty(iDataEntityProperty)) {
                return iDataEntityProperty.getPropertyType();
            }
            else {
                return null;
            }
        }
        // For "org.parent.name", "org" is read as a referenced object, then "parent.name" is
        // resolved on it, and finally the type of "name" is returned.
        DynamicObject dynamicObject = bill.getDynamicObject(field.substring(0, idx));
        if (EmptyUtil.isNoEmpty(dynamicObject)) {
            return getPropertyType(field.substring(idx + 1), dynamicObject);
        }
        // An empty reference anywhere along the path ends the walk with null.
        return null;
    }

}
