/*
 * Immutable instalment of a payment condition: its share of the total in percent, e.g. 30 for 30%,
 * and its computed due date, which is null when no base date was given.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 收付款条件的一期：占比(%)与到期日
 */
public class ConditionInfo {
    private BigDecimal rate;
    private Date dueDate;

    public ConditionInfo(BigDecimal rate, Date dueDate) {
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
