/*
 * Helpers for the manual write-off screen. One reads the per-bill display field definitions from a
 * form custom parameter. When a write-off field is an expression, the others find which bill
 * fields the expression uses and which id column identifies its rows. getEntryKey builds on
 * getExpressionField, and WfManualDataReader calls both.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.ext.scmc.wirteoff.wfmanual.consts.WfBillListField;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

public class WfManualUtil {

    /**
     * 界面各参与方单据的显示字段（表单自定义参数billListFields）
     */
    public static List<WfBillListField> getBillListFields(IFormView view) {
        // A missing or empty parameter gives an empty list. Otherwise the JSON array is mapped
        // onto WfBillListField objects by property name.
        String billListFields = view.getFormShowParameter().getCustomParam("billListFields");
        if (StringUtils.isEmpty(billListFields)) {
            return new ArrayList<>(0);
        }
        return JSONObject.parseArray(billListFields, WfBillListField.class);
    }

    /**
     * 核销字段为表达式（表达式json@@B）时，表达式用到的单据字段，分录字段带分录标识
     */
    public static Set<String> getExpressionField(String billType, String wfMainField) {
        // Only the text before the first "@@" is parsed as JSON. The marker after it is not
        // checked here, so callers decide whether the field is an expression.
        CRCondition condition = SerializationUtils.fromJsonString(wfMainField.split("@@")[0], CRCondition.class);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        Set<String> fields = new LinkedHashSet<>(8);
        for (String var : new BOSExpression(condition.getExpression()).getVars()) {
            // A variable may be a bare field key or a dotted path; only its last segment is looked
            // up on the bill.
            String[] paths = var.split("\\.");
            IDataEntityProperty property = entityType.findProperty(paths[paths.length - 1]);
            // Variables that match no property on the bill are dropped silently.
            if (property == null) {
                continue;
            }
            // A bare variable that belongs to an entry gets the entry's name as a prefix, so "qty"
            // on entry "billentry" becomes "billentry.qty". Header fields and already dotted
            // variables are kept as written. The LinkedHashSet keeps first-seen order and removes
            // duplicates.
            if (paths.length == 1 && property.getParent() != null && property.getParent() != entityType) {
                fields.add(property.getParent().getName() + "." + var);
            } else {
                fields.add(var);
            }
        }
        return fields;
    }

    /**
     * 表达式字段所在行的主键：分录字段取分录id，否则取单据id
     */
    public static String getEntryKey(String billType, String wfMainField) {
        // The first field whose prefix names an entity of the bill decides the result. For
        // example, fields "billno" and "billentry.qty" give "billentry.id". With no such field the
        // header "id" is used. The expression is parsed again on every call.
        for (String field : getExpressionField(billType, wfMainField)) {
            int dot = field.indexOf('.');
            if (dot > 0 && EntityMetadataCache.getDataEntityType(billType).getAllEntities()
                    .containsKey(field.substring(0, dot))) {
                return field.substring(0, dot) + ".id";
            }
        }
        return "id";
    }
}
