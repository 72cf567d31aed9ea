/*
 * Runs the project-budget validator over three bills against a budget service registered with the
 * dispatch helper. The service answers each bill with two flags and a message; the test expects an
 * Error for a bill over budget, a Warning for one over 90% of it, nothing for the rest, and one
 * service call per bill.
 */
package kd.bos.ext.pmgt.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

class ProjectBudgetUpdateValidatorTest {

    /** The project cloud's budget service: a bill over its project's budget is out of control, over 90% a reminder. */
    public static class ProjectBudgetService {
        final Map<Object, BigDecimal> budgets = new HashMap<>();

        /**
         * With a budget of 1000: 1200 sets both flags, 950 exceeds 900 and sets only outOfRemind,
         * and 500 sets neither. A project missing from budgets makes compareTo throw a
         * NullPointerException.
         */
        public Map<String, Object> validateBudget(DynamicObject bill, String operateKey) {
            BigDecimal budget = budgets.get(bill.get("project"));
            BigDecimal amount = bill.getBigDecimal("amount");
            Map<String, Object> result = new HashMap<>();
            result.put("outOfControl", amount.compareTo(budget) > 0);
            result.put("outOfRemind", amount.compareTo(budget.multiply(new BigDecimal("0.9"))) > 0);
            result.put("msg", "项目" + bill.get("project") + "预算" + budget + "，本次" + amount + "（" + operateKey + "）");
            return result;
        }
    }

    @BeforeEach
    void setUp() {
        DispatchServiceHelper.reset();
    }

    @Test
    void aBillOverItsBudgetIsRefusedAndOneNearItWarned() {
        ProjectBudgetService service = new ProjectBudgetService();
        service.budgets.put("P-1", new BigDecimal("1000"));
        DispatchServiceHelper.registerService("pmgt", "pmbs", "ProjectBudgetService", service);
        ExtendedDataEntity over = bill("P-1", "1200", 0);
        ExtendedDataEntity near = bill("P-1", "950", 1);
        ExtendedDataEntity within = bill("P-1", "500", 2);
        ProjectBudgetUpdateValidator validator = new ProjectBudgetUpdateValidator();
        validator.setEntityKey("pm_purorderbill");
        validator.setOperateKey("submit");
        validator.setDataEntities(new ExtendedDataEntity[]{over, near, within});

        validator.validate();

        List<OperateErrorInfo> errors = validator.getValidateResult().getAllErrorInfo();
        // The 1200 bill raises both flags yet yields a single Error, so with the 950 bill's
        // Warning there are two entries, and the 500 bill adds none.
        assertEquals(2, errors.size());
        assertEquals("项目P-1预算1000，本次1200（submit）", errors.get(0).getMessage());
        assertEquals(ErrorLevel.Error, errors.get(0).getLevel());
        assertEquals(ErrorLevel.Warning, errors.get(1).getLevel());
        assertEquals(3, DispatchServiceHelper.getCalls().size());
    }

    /**
     * Ids start at 100, and the data index equals the bill's position in the array given to the
     * validator.
     */
    static ExtendedDataEntity bill(String project, String amount, int index) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        bill.set("id", 100L + index);
        bill.set("project", project);
        bill.set("amount", new BigDecimal(amount));
        return new ExtendedDataEntity(bill, index, 0);
    }
}
