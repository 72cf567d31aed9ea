/*
 * Runs InnerStrategyActionCtrlAction for the pay operation on two bills of 600 each, using the
 * inner-account strategy that InnerStrategyValidatorTest sets up with a balance of 1000. It checks
 * which fields the action loads, that it registers InnerStrategyValidator, and that the validator
 * refuses the bill that overdraws.
 */
package kd.bos.ext.tmc.bizrule.ifm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.ext.tmc.bizrule.BizRuleHost;

class InnerStrategyActionCtrlActionTest {

    @Test
    void allFieldsAreLoadedAndTheStrategyValidatorRefusesTheOverdraft() {
        InnerStrategyValidatorTest.setUpStrategy(false);

        BizRuleHost.Run run = BizRuleHost.run(new InnerStrategyActionCtrlAction(), InnerStrategyValidatorTest.type, "pay",
                OperateOption.create(), InnerStrategyValidatorTest.payBill(1L, "600"), InnerStrategyValidatorTest.payBill(2L, "600"));

        // These are the fields the validator reads: the account, the currency and the amount,
        // besides id and billno.
        assertTrue(run.fieldKeys.containsAll(Arrays.asList("id", "billno", "inneracct", "currency", "amount")));
        assertTrue(run.validators.get(0) instanceof InnerStrategyValidator);
        // Bill 1 leaves 400 of the 1000; bill 2's 600 would overdraw by 200, so only bill 2 is
        // refused.
        assertEquals(Arrays.asList(2L), Arrays.asList(run.errors.get(0).getPkValue()));
    }
}
