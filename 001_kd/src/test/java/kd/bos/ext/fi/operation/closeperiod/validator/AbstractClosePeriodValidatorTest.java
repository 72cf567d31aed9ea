/*
 * Tests that an app can add its own AbstractClosePeriodValidator to a close through
 * ClosePeriodService.addDefaultValidator. BookNumberValidator refuses the book of org 11 with a
 * flat error and only attaches a suggestion to the book of org 12. The test expects the refusal as
 * a fatal validation error and the suggestion as an info-level error. Only the refused book stays
 * in its period, and both messages are kept among the results under key "c1".
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.operation.closeperiod.CloseHost;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;

class AbstractClosePeriodValidatorTest {

    /** An app's own closing check: the book of org 11 may not close, the one of org 12 gets a suggestion. */
    static class BookNumberValidator extends AbstractClosePeriodValidator {
        @Override
        public void doValidate() {
            for (ExtendedDataEntity book : getDataEntities()) {
                // The org field name comes from the book register, so the id is read as
                // "<field>.id" on the closing entity.
                long org = book.getDataEntity().getLong(getBookRegisterInfo().getOrgFieldOnCloseEntity() + ".id");
                // For example app "ar" and book number "AR-11" give "ar/AR-11", the prefix the
                // assertions expect.
                String number = getAppNumber() + "/" + book.getDataEntity().getString("number");
                if (org == 11) {
                    // A flat error blocks the close: the book of org 11 stays in period 1001.
                    addFlatError(book, org, 0, number + " 不可结账");
                } else {
                    // A suggestion does not block: the book of org 12 still moves from 1001 to
                    // 1002 and its message appears at level Info.
                    addSuggestion(book, org, 0, CloseCheckItemResult.buildFailed("编号建议", number + " 请核对编号"));
                }
            }
        }
    }

    @Test
    void anAppsCheckRefusesABookOrOnlySuggestsAndItsResultsAreKept() throws Exception {
        CloseHost host = new CloseHost();
        // Called with no items so the outcome rests on BookNumberValidator.
        CheckHost.checkItems();

        OperationResult result = host.close(new ClosePeriodService() {
            @Override
            protected void addDefaultValidator(List<AbstractValidator> validators) {
                // The default validators are kept; the app's validator is added after them.
                super.addDefaultValidator(validators);
                validators.add(new BookNumberValidator());
            }
        }, 11, 12);

        OperateErrorInfo refused = result.getValidateResult().getAllErrorInfo().get(0);
        assertEquals(host.books.get(11L), refused.getPkValue());
        assertEquals("ar/AR-11 不可结账", refused.getMessage());
        assertEquals(ErrorLevel.FatalError, refused.getLevel());
        OperateErrorInfo suggested = result.getAllErrorInfo().stream().filter(x -> x.getLevel() == ErrorLevel.Info).findFirst().get();
        assertEquals("编号建议", suggested.getTitle());
        assertEquals("ar/AR-12 请核对编号", suggested.getMessage());
        assertEquals(1001L, host.period(11));
        assertEquals(1002L, host.period(12));
        List<String> kept = ClosePeriodResultServiceHelper.getResults("c1").stream().map(CloseCheckItemResult::getMessage)
                .collect(Collectors.toList());
        assertTrue(kept.contains("ar/AR-11 不可结账") && kept.contains("ar/AR-12 请核对编号"), kept.toString());
    }
}
