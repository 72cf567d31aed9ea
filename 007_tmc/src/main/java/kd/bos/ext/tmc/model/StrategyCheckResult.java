/*
 * Carries the outcome of a strategy check: whether the check finished or was skipped, and the
 * amount and count limits it found. It holds state only; nothing here applies the limits or ties
 * them to their flags.
 */
package kd.bos.ext.tmc.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The amount limit and the count limit each have an on flag, a mode name and a value. balance
 * stays null and limitCount stays 0 until set, so without the flags an unset limit cannot be told
 * from a real null or zero.
 */
public class StrategyCheckResult implements Serializable {

    /**
     * Fixed so serialized copies stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -7313203769983346212L;
    /* 是否已完成检查  */
    private boolean isCheckDone;
    /* 是否跳过检查过程 */
    private boolean isOverWorn;
    /* 是否检查金额限制  */
    private boolean isCheckBalance;
    /* 检查金额模式 */
    private String balanceModelName;
    /* 限制金额类型 */
    private String controlType;
    /* 限制金额 */
    private BigDecimal balance;

    /* 是否检查次数限制 */
    private boolean isCheckCount;
    /* 检查次数模式 */
    private String countModelName;
    /* 限制次数 */
    private int limitCount;

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    public boolean isCheckCount() {
        return isCheckCount;
    }

    public void setCheckCount(boolean checkCount) {
        isCheckCount = checkCount;
    }

    public boolean isCheckDone() {
        return isCheckDone;
    }

    public void setCheckDone(boolean checkDone) {
        isCheckDone = checkDone;
    }

    public boolean isCheckBalance() {
        return isCheckBalance;
    }

    public void setCheckBalance(boolean checkBalance) {
        isCheckBalance = checkBalance;
    }

    public String getBalanceModelName() {
        return balanceModelName;
    }

    public void setBalanceModelName(String balanceModelName) {
        this.balanceModelName = balanceModelName;
    }

    public String getCountModelName() {
        return countModelName;
    }

    public void setCountModelName(String countModelName) {
        this.countModelName = countModelName;
    }

    public boolean isOverWorn() {
        return isOverWorn;
    }

    public void setOverWorn(boolean overWorn) {
        isOverWorn = overWorn;
    }
}
