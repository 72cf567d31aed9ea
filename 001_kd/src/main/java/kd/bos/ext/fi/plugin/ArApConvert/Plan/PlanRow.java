/*
 * Immutable result row of FinPlanRowService: one instalment's due date, which may be null, and its
 * planned amount in original currency.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 财务单据的一期计划：到期日与计划金额(原币)
 */
public class PlanRow {
    private Date dueDate;
    private BigDecimal planAmt;

    public PlanRow(Date dueDate, BigDecimal planAmt) {
        this.dueDate = dueDate;
        this.planAmt = planAmt;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }
}
