// Stand-in for the Kingdee platform's ExpressionContext: the context a formula is computed in.
package kd.bos.entity.formula;

public interface ExpressionContext {
}
