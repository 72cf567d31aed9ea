/*
 * Queries one bill entity and packs the results into a TableValueSetter for the manual write-off
 * grid, one grid row per query record. The write-off field spec has the form "text@@flag". A plain
 * field path takes the id of the object that holds the field. An expression (flag "B") gets its
 * variables and id column from WfManualUtil and is evaluated for each record. Query conditions
 * come from setBillFilters.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual.searcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.scmc.wirteoff.wfmanual.common.WfManualUtil;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按过滤条件读取参与方单据的核销数据，填入界面分录：每个核销行（单据或分录行）一行，
 * 本次核销字段（_cur）默认为核销字段的值，核销字段为表达式时按表达式计算（curwfdata）
 */
public class WfManualDataReader {

    /**
     * Key in billFormFieldMap for the column that receives the evaluated expression. With "_cur"
     * appended, it is the key for the current write-off column.
     */
    private static final String FORMULA_FIELD = "curwfdata";

    private final String entityNumber;

    private final String wfMainField;

    private final String wfCfgFilter;

    private final String curEntryKey;

    /**
     * Must not be set to null, because createTableValueSetter calls size() on it. Null elements
     * are allowed and are skipped.
     */
    private List<QFilter> billFilters = new ArrayList<>(4);

    public WfManualDataReader(String entityNumber, String wfMainField, String wfCfgFilter, String curEntryKey) {
        this.entityNumber = entityNumber;
        this.wfMainField = wfMainField;
        this.wfCfgFilter = wfCfgFilter;
        this.curEntryKey = curEntryKey;
    }

    public void setBillFilters(List<QFilter> billFilters) {
        this.billFilters = billFilters;
    }

    /**
     * formFields are bill field keys to read, billFormFieldMap maps each of them to a grid column,
     * and wfFieldAssistField optionally names a second column that gets the same value.
     */
    public TableValueSetter createTableValueSetter(List<String> formFields, Map<String, String> billFormFieldMap,
                                                   Map<String, String> wfFieldAssistField) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String[] mainField = wfMainField.split("@@");
        // The spec counts as an expression only when a second part exists and equals "B". Both
        // "qty@@A" and plain "qty" are treated as field paths.
        boolean isFormula = mainField.length > 1 && "B".equals(mainField[1]);
        // For the field path "billentry.qty", getIdKey gives "billentry.id"; for "qty" it gives
        // "id".
        String idKey = isFormula ? WfManualUtil.getEntryKey(entityNumber, wfMainField) : getIdKey(mainField[0]);
        Set<String> expressionFields = isFormula ? WfManualUtil.getExpressionField(entityNumber, wfMainField)
                : new LinkedHashSet<>(0);
        Map<String, String> fieldPaths = new HashMap<>(16);
        // Insertion order with no duplicates, so the id key, then the field paths, then the
        // expression variables are each selected once even when they overlap.
        Set<String> selects = new LinkedHashSet<>(16);
        selects.add(idKey);
        for (String formField : formFields) {
            // Paths are stored here so the row loop reads exactly the column name that was
            // selected.
            fieldPaths.put(formField, getPath(entityType, formField));
            selects.add(fieldPaths.get(formField));
        }
        selects.addAll(expressionFields);
        // Null filters are dropped; if none remain, the query runs with no condition.
        List<QFilter> filters = new ArrayList<>(billFilters.size());
        for (QFilter filter : billFilters) {
            if (filter != null) {
                filters.add(filter);
            }
        }
        // The suffix starts at the last underscore, so "entry_1" gives "_1" and the id column
        // "billentryid_1". curEntryKey must contain '_', because substring(-1) would throw.
        String suffix = curEntryKey.substring(curEntryKey.lastIndexOf('_'));
        TableValueSetter setter = new TableValueSetter();
        // Grid rows are filled from index 0, one per query record, in the order the query returns
        // them.
        int row = 0;
        for (DynamicObject data : QueryServiceHelper.query(entityNumber, String.join(",", selects),
                filters.toArray(new QFilter[0]))) {
            setter.set("billentryid" + suffix, data.get(idKey), row);
            for (String formField : formFields) {
                Object value = data.get(fieldPaths.get(formField));
                // The value goes to the mapped column and also, when one is configured, to the
                // assist column.
                setter.set(billFormFieldMap.get(formField), value, row);
                String assistField = wfFieldAssistField.get(formField);
                if (assistField != null) {
                    setter.set(assistField, value, row);
                }
            }
            if (isFormula) {
                Map<String, Object> args = new HashMap<>(8);
                // Each variable is bound under the last segment of its path, so "billentry.qty" is
                // passed as "qty". Two variables sharing a last segment overwrite each other.
                for (String field : expressionFields) {
                    String[] paths = field.split("\\.");
                    args.put(paths[paths.length - 1], data.get(field));
                }
                // The expression is parsed from JSON again for every record.
                String expression = SerializationUtils.fromJsonString(mainField[0], CRCondition.class).getExpression();
                Object value = FormulaEngine.execExcelFormula(expression, args);
                // The result is written to whichever of the two formula columns the map contains.
                // If neither is present it is computed but not stored.
                if (billFormFieldMap.containsKey(FORMULA_FIELD)) {
                    setter.set(billFormFieldMap.get(FORMULA_FIELD), value, row);
                }
                if (billFormFieldMap.containsKey(FORMULA_FIELD + "_cur")) {
                    setter.set(billFormFieldMap.get(FORMULA_FIELD + "_cur"), value, row);
                }
            }
            row++;
        }
        return setter;
    }

    /**
     * Takes the text before the last dot plus ".id". A path with no dot falls back to the bill
     * "id".
     */
    private String getIdKey(String field) {
        int lastPointIndex = field.lastIndexOf('.');
        return lastPointIndex == -1 ? "id" : field.substring(0, lastPointIndex) + ".id";
    }

    /**
     * 单据字段的查询路径：分录字段带分录标识
     */
    private String getPath(MainEntityType entityType, String field) {
        // Unknown keys, properties with no parent and header fields keep the bare key. An entry
        // field gets its entry name as a prefix, so "qty" on "billentry" becomes "billentry.qty".
        IDataEntityProperty property = entityType.findProperty(field);
        if (property == null || property.getParent() == null || property.getParent() == entityType) {
            return field;
        }
        return property.getParent().getName() + "." + field;
    }
}
