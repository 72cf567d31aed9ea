// Stand-in for the Kingdee platform's CellStyle: the style of one cell of a grid (field, row, back colour).
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;

    private int row;

    private String backColor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
