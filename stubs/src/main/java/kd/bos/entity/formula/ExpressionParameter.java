// Stand-in for the Kingdee platform's ExpressionParameter: a formula over the row of an entity.
package kd.bos.entity.formula;

public class ExpressionParameter {

    private final BOSExpression expression;

    private final RowDataModel rowDataModel;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.expression = new BOSExpression(expression);
        this.rowDataModel = rowDataModel;
    }

    public BOSExpression getBOSExpression() {
        return expression;
    }
}
