/*
 * Tests InnerStrategyValidator, which checks whether pay bills would overdraw their inner
 * account's available balance. setUpStrategy registers a balance service that always returns 1000
 * and stores a strategy with one over-entry row, pointing at a strategy setting for the pay
 * operation. It also stores account IA-001 using that strategy. validate runs the validator on the
 * given bills and returns the errors as "level:pk:message" joined by ";". Bills are checked in
 * order, so each bill is compared against what is left after the ones before it.
 */
package kd.bos.ext.tmc.bizrule.ifm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.tmc.bizrule.BizRuleHost;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

class InnerStrategyValidatorTest {

    /** The fbp balance model: the available balance of every account is 1000. */
    public static class BalanceModelService {
        /**
         * Registered under tmc/fbp/balanceModelService; it ignores its arguments, so every
         * account, currency and bill sees 1000.
         */
        public BigDecimal getBalanceModelAmount(long modelId, long accountId, long currencyId, Long billId) {
            return new BigDecimal("1000");
        }
    }

    static BillEntityType type;

    static DynamicObject account;

    static DynamicObject currency;

    /** The host's data: an inner account in CNY whose strategy checks overdrafts of the pay bill's pay operation. */
    static void setUpStrategy(boolean overWarnOnly) {
        BizRuleHost.reset();
        DispatchServiceHelper.registerService("tmc", "fbp", "balanceModelService", new BalanceModelService());
        type = BizRuleHost.billType("cas_paybill");
        currency = BizRuleHost.stored("bd_currency", "id", 1L, "number", "CNY");
        // checkop is wrapped in commas and lists only pay; an empty datafilter_tag means the
        // setting applies to every bill.
        DynamicObject setting = BizRuleHost.stored("ifm_strategysetting", "name", "透支控制", "enable", true,
                "checkop", ",pay,", "inneracctpropval", "inneracct", "checkfieldval", "amount", "checkcurrencyprop", "currency",
                "datafilter_tag", "", "balancemodel", BizRuleHost.stored("fbp_balancemodel", "id", 501L, "name", "可用余额"),
                "modeltype", BizRuleHost.stored("fbp_modeltype", "detail", ""),
                "bizbill", BizRuleHost.stored("bos_entityobject", "id", "cas_paybill", "number", "cas_paybill"));
        DynamicObject strategy = BizRuleHost.stored("am_strategy", "number", "AM-1", "enable", true, "currency", currency,
                "isoverstrgy", true, "isoverworn", overWarnOnly, "islimitstrgy", false);
        DynamicObject over = new DynamicObject(strategy.getDynamicObjectCollection("overentry").getDynamicObjectType());
        over.set("overbillstrategy", setting);
        // The strategy row lists pay and submit, but audit appears in neither list.
        over.set("overcheckop", "pay,submit");
        strategy.getDynamicObjectCollection("overentry").add(over);
        DataStore.save(new DynamicObject[]{strategy});
        account = new DynamicObject(EntityMetadataCache.getDataEntityType("ifm_inneracct"));
        account.set("id", 301L);
        account.set("number", "IA-001");
        account.set("mgrstratg", strategy);
        DataStore.save(new DynamicObject[]{account});
    }

    static DynamicObject payBill(long id, String amount) {
        DynamicObject bill = BizRuleHost.bill(type, id, "FK-" + id);
        bill.set("inneracct", account);
        bill.set("currency", currency);
        bill.set("amount", new BigDecimal(amount));
        return bill;
    }

    static String validate(String opKey, DynamicObject... bills) {
        InnerStrategyValidator validator = new InnerStrategyValidator();
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // The second argument is the bill's index among the data entities.
            dataEntities[i] = new ExtendedDataEntity(bills[i], i, 0);
        }
        validator.setDataEntities(dataEntities);
        validator.setOperateKey(opKey);
        validator.setOption(OperateOption.create());
        validator.validate();
        // An empty string means the validator raised nothing.
        return validator.getValidateResult().getAllErrorInfo().stream()
                .map(e -> e.getLevel() + ":" + e.getPkValue() + ":" + e.getMessage()).collect(Collectors.joining(";"));
    }

    @BeforeEach
    void setUp() {
        setUpStrategy(false);
    }

    @Test
    void theBillThatWouldOverdrawTheAccountAfterTheOthersIsRefused() {
        // Bill 1 takes 800 and leaves 200; bill 2's 300 would overdraw by 100.
        assertEquals("Error:2:IA-001账户的可用余额为200,本单受理后将导致账户透支100。",
                validate("pay", payBill(1L, "800"), payBill(2L, "300")));
    }

    @Test
    void anOverdraftOnlyWarnedOfAndAnOperationOutsideTheStrategyPass() {
        // audit is not a checked operation, so even 5000 against 1000 passes.
        assertEquals("", validate("audit", payBill(1L, "5000")));

        setUpStrategy(true);
        // With warnings only, the 4000 overdraft is reported at Warning level with a question to
        // continue.
        assertEquals("Warning:1:IA-001账户的可用余额为1000，本单受理后将导致账户透支4000，是否继续执行此操作？",
                validate("pay", payBill(1L, "5000")));
    }

    @Test
    void aBillOutsideTheRangeOfTheSettingIsNotChecked() {
        // Loads the one stored strategy setting with no filter.
        DynamicObject setting = kd.bos.servicehelper.BusinessDataServiceHelper.load("ifm_strategysetting", "id", null)[0];
        CRCondition range = new CRCondition();
        // Only bills whose amount is below 1000 fall within the setting's range.
        range.getFilterCondition().getFilterRow().add(new SimpleFilterRow("amount", "<", "1000"));
        setting.set("datafilter_tag", SerializationUtils.toJsonString(range));
        DataStore.save(new DynamicObject[]{setting});

        // Bill 3's 5000 is outside the range and is skipped. Bill 1 takes 900 and leaves 100, so
        // bill 2's 900 overdraws by 800.
        assertEquals("Error:2:IA-001账户的可用余额为100,本单受理后将导致账户透支800。",
                validate("pay", payBill(1L, "900"), payBill(2L, "900"), payBill(3L, "5000")));
    }
}
