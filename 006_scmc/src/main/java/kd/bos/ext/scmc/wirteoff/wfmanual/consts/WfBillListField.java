/*
 * Bean filled from the billListFields JSON by WfManualUtil.getBillListFields, holding a form id, a
 * bill type and a list of per-column maps.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual.consts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 手工核销界面一个参与方单据的显示字段：字段名（带分录后缀）、单据字段名、列标题
 */
public class WfBillListField {

    private String formId;

    private String billType;

    /**
     * Starts as an empty list, so getFields is non-null unless setFields is given null.
     * CreateEntryUtil reads fieldName and fieldCaption from each map.
     */
    private List<Map<String, Object>> fields = new ArrayList<>(16);

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public List<Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, Object>> fields) {
        this.fields = fields;
    }
}
