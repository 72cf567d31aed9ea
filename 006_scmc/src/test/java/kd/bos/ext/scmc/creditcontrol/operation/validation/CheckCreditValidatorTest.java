/*
 * Checks that CheckCreditValidator turns the credit service's results into error infos only for
 * the failing bills, at a level taken from the result's messageType.
 */
package kd.bos.ext.scmc.creditcontrol.operation.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.creditcontrol.CreditServiceHost;

class CheckCreditValidatorTest {

    private static List<OperateErrorInfo> validate(CreditServiceHost host) {
        // Balance 600 and limit 1000: SO-1 gives 600 + 300 = 900, which passes, and SO-2 gives 600
        // + 500 = 1100, which fails. Each bill is checked against the stored 600 only.
        host.limits.put(7L, new BigDecimal("1000"));
        host.balances.put(7L, new BigDecimal("600"));
        CheckCreditValidator validator = new CheckCreditValidator();
        validator.setOperateKey("submit");
        validator.setDataEntities(new ExtendedDataEntity[]{
                new ExtendedDataEntity(CreditServiceHost.bill("SO-1", 7, "300"), 0, 0),
                new ExtendedDataEntity(CreditServiceHost.bill("SO-2", 7, "500"), 1, 0)});
        validator.validate();
        return validator.getValidateResult().getAllErrorInfo();
    }

    @Test
    void onlyTheBillOverItsLimitGetsTheError() {
        List<OperateErrorInfo> errors = validate(CreditServiceHost.register());

        assertEquals(1, errors.size());
        // The single error is keyed by SO-2's id, the hash of its billno, and carries the host's
        // message unchanged.
        assertEquals((long) "SO-2".hashCode(), errors.get(0).getPkValue());
        assertEquals("客户7超出信用额度", errors.get(0).getMessage());
        assertEquals(ErrorLevel.Error, errors.get(0).getLevel());
    }

    @Test
    void aWarningTypeOnlyWarns() {
        CreditServiceHost host = CreditServiceHost.register();
        // The same over-limit bill now produces a Warning instead of an Error.
        host.overLimitType = "warning";

        assertEquals(ErrorLevel.Warning, validate(host).get(0).getLevel());
    }
}
