/*
 * Turns a payment condition's entry rows, in order, into instalments whose due dates are a base
 * date plus each row's days.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 收付款条件帮助类：条件分录每行为一期，占比 rate(%)，到期日 = 基准日期 + 天数 days
 */
public class ConditionServiceHelper {

    /** 基准日期：单据的业务日期 */
    public static Date getBasicDate(DynamicObject finBill) {
        return finBill.getDate("bizdate");
    }

    /**
     * Each entry becomes one ConditionInfo; rates are copied as stored, without normalising their
     * sum.
     */
    public static List<ConditionInfo> loadConditionInfo(DynamicObject condition, Date basicDate) {
        DynamicObjectCollection entries = condition.getDynamicObjectCollection("entry");
        List<ConditionInfo> infos = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            BigDecimal rate = entry.getBigDecimal("rate");
            Date dueDate = basicDate;
            // With no base date every due date stays null. Example: base date 10 March and days 30
            // gives 9 April; negative days move the date earlier.
            if (basicDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(basicDate);
                calendar.add(Calendar.DAY_OF_MONTH, entry.getInt("days"));
                dueDate = calendar.getTime();
            }
            infos.add(new ConditionInfo(rate, dueDate));
        }
        return infos;
    }
}
