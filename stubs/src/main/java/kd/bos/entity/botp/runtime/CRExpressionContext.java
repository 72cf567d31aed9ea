// Stand-in for the Kingdee platform's CRExpressionContext: the formula context of a BOTP conversion, with the
// conversion's option (its custom variables).
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.formula.ExpressionContext;

public class CRExpressionContext implements ExpressionContext {

    private final OperateOption option;

    public CRExpressionContext(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
