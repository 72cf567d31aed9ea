// Stand-in for the Kingdee platform's GridConfigurationRow: a column of an entry grid as a user sets it up (name,
// width, alignment), by field key; two rows of the same field are equal.
package kd.bos.entity.operate;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class GridConfigurationRow {

    private LocaleString fieldName;

    private final int width;

    private final String textAlign;

    private final String fieldKey;

    public GridConfigurationRow(LocaleString fieldName, int width, String textAlign, String fieldKey) {
        this.fieldName = fieldName;
        this.width = width;
        this.textAlign = textAlign;
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GridConfigurationRow && Objects.equals(fieldKey, ((GridConfigurationRow) other).fieldKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldKey);
    }
}
