/*
 * Tests the check item validator: closing the books of orgs 11 and 12, only the book of org 12
 * fails the "单据生成凭证" item. That book gets an error titled with the item name and stays in period
 * 1001. The results of both books for that item are kept under "c1".
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.operation.closeperiod.CloseHost;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;

class ClosePeriodCheckItemValidatorTest {

    @Test
    void aBookFailingACheckItemGetsItsErrorAndEachBooksResultIsKept() throws Exception {
        CloseHost host = new CloseHost();

        OperationResult result = host.close(11, 12);

        assertEquals(Collections.singletonMap(12L, "单据生成凭证"), host.errors(result));
        OperateErrorInfo error = result.getValidateResult().getAllErrorInfo().get(0);
        assertEquals("单据生成凭证", error.getTitle());
        assertEquals(1001L, host.period(12));
        // Sorting makes the order of books irrelevant; one failed state "0" and one passed state
        // "1" are expected.
        assertEquals("单据生成凭证:0,单据生成凭证:1", ClosePeriodResultServiceHelper.getResults("c1").stream()
                .filter(x -> x.getCheckItem().startsWith("单据")).map(x -> x.getCheckItem() + ":" + x.getCheckState()).sorted().collect(Collectors.joining(",")));
    }
}
