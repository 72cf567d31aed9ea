// Stand-in for the Kingdee platform's FieldMapItem: a target field filled from a source field
// (convert type "SourceField") or from a formula.
package kd.bos.entity.botp;

public class FieldMapItem {

    private final String targetFieldKey;

    private final String convertType;

    private final String sourceFieldKey;

    private final String formula;

    public FieldMapItem(String targetFieldKey, String convertType, String sourceFieldKey, String formula) {
        this.targetFieldKey = targetFieldKey;
        this.convertType = convertType;
        this.sourceFieldKey = sourceFieldKey;
        this.formula = formula;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getConvertType() {
        return convertType;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getFormula() {
        return formula;
    }
}
