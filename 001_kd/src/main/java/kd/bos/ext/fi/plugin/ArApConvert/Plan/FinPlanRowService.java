/*
 * Builds a bill's payment plan as due date and amount pairs, reading the total, condition and
 * dates from the bill and the condition's instalments from ConditionServiceHelper.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 财务单据计划行计算：有收付款条件时按条件各期占比拆分价税合计，否则到期日一期全额
 */
public class FinPlanRowService {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public List<PlanRow> calculatePlanRows(DynamicObject finBill) {
        // Any entity other than ar_finarbill is handled as payable: the total comes from
        // pricetaxtotal instead of recamount, and the base date from termsdate.
        boolean isAr = "ar_finarbill".equals(finBill.getDataEntityType().getName());
        BigDecimal total = finBill.getBigDecimal(isAr ? "recamount" : "pricetaxtotal");
        DynamicObject condition = finBill.getDynamicObject("paycond");
        List<PlanRow> planRows = new ArrayList<>(4);
        if (condition == null) {
            planRows.add(new PlanRow(finBill.getDate("duedate"), total));
            return planRows;
        }
        // Reloads the full condition by primary key and entity name through the cache before
        // reading its entries.
        condition = BusinessDataServiceHelper.loadSingleFromCache(condition.getPkValue(), condition.getDynamicObjectType().getName());
        Date basicDate = isAr ? ConditionServiceHelper.getBasicDate(finBill) : finBill.getDate("termsdate");
        // Receivables, and payables with no termsdate, use bizdate.
        if (basicDate == null) {
            basicDate = ConditionServiceHelper.getBasicDate(finBill);
        }
        for (ConditionInfo info : ConditionServiceHelper.loadConditionInfo(condition, basicDate)) {
            // Each amount is total × rate ÷ 100 at 10 decimals, not rounded to currency precision;
            // e.g. 1000 with rates 30 and 70 gives 300 and 700. A condition with no entries yields
            // an empty list.
            planRows.add(new PlanRow(info.getDueDate(), total.multiply(info.getRate()).divide(HUNDRED, 10, RoundingMode.HALF_UP)));
        }
        return planRows;
    }
}
