/*
 * Splits the comma-separated text held in an entry field into a list of field keys. It also
 * provides a per-bill hook that, as shown, does nothing with the model or the field list.
 */
package kd.bos.ext.scmc.operation.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 不可回填字段：分录上记录不可回填字段标识的文本字段，标识以逗号分隔
 */
public class NoUpdateFieldsAnalysisExtHelper {

    /**
     * A null value gives an empty list. Each piece is trimmed and blank pieces are dropped, so "
     * a, ,b " gives [a, b]. Duplicate keys are kept.
     */
    public static List<String> getNoUpdateFieldsList(String noUpdateFieldValue) {
        List<String> fields = new ArrayList<>(8);
        if (noUpdateFieldValue == null) {
            return fields;
        }
        for (String field : noUpdateFieldValue.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /**
     * 扩展点：按单据设置不可回填字段，标准产品不做调整
     */
    public static void setNoUpdateFields(IDataModel model, String entryNoUpdateFieldKey, List<Map<String, Object>> fields) {
    }
}
