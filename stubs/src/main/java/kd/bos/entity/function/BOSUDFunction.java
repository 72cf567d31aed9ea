// Stand-in for the Kingdee platform's BOSUDFunction: a user-defined formula function; the formula host gets an
// instance for its expression context and calls it with the function's parameters.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {

    BOSUDFunction getInstance(ExpressionContext expContext);

    String getName();

    Object call(Object... args);
}
