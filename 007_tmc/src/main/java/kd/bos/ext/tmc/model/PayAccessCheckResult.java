/*
 * Carries the outcome of a payment access check as one serializable string field, written and read
 * through its accessor pair.
 */
package kd.bos.ext.tmc.model;

import java.io.Serializable;

/**
 * <p>支付检查结果：no_repeat、pass 或不通过的提示信息</p>
 */
public class PayAccessCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String checkResult;

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }
}
