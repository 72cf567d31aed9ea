/*
 * Checks the clearing of unsettled payments into liquidation bills. Each target bill is expected
 * to get local amounts at the org's rate, an item type taken from the row's material or expense
 * item, and a row filter limited to the org. setUp stores a material and an expense item and
 * builds two targets. clear() runs the plug-in with the org id in the operate option. The AP
 * parameter ap_036 is set before each run; a source bill whose unsettled total goes over it is
 * expected to be refused with a message naming the bill.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import static kd.bos.ext.fi.plugin.ArApConvert.ConvertHost.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.exception.KDBizException;

class LqdLocAmtConvertPluginTest {

    /**
     * Both targets are rebuilt before each test and handed to the plug-in by clear().
     */
    DynamicObject usdBill;
    DynamicObject cnyBill;

    @BeforeEach
    void setUp() {
        ConvertHost.reset();
        DynamicObject material = ConvertHost.save("bd_material", "number", "M-1");
        DynamicObject expense = ConvertHost.save("er_expenseitemedit", "number", "E-1");
        // two USD payments of one source bill and a CNY expense payment left unsettled, to be cleared
        usdBill = ConvertHost.target("ap_liquidation", ConvertHost.usd);
        ConvertHost.row(usdBill, "entryentity", "material", material, "unsettleamt", dec("50"), "sourcebillno", "FK-1");
        // Two rows of source bill FK-1 hold 50 + 30 = 80 unsettled USD. Each row alone is under 60
        // but the sum is over it, which is the case the refusal test relies on.
        ConvertHost.row(usdBill, "entryentity", "material", material, "unsettleamt", dec("30"), "sourcebillno", "FK-1");
        cnyBill = ConvertHost.target("ap_liquidation", ConvertHost.cny);
        ConvertHost.row(cnyBill, "entryentity", "expenseitem", expense, "unsettleamt", dec("20"), "sourcebillno", "FK-2");
    }

    /**
     * The bill type's display name is set because the refusal message is expected to include it;
     * the org id travels as the orgId variable of the option.
     */
    BeforeBuildRowConditionEventArgs clear() {
        BillEntityType payBill = new BillEntityType("cas_paybill");
        payBill.setDisplayName(new LocaleString("付款单"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("orgId", String.valueOf(ConvertHost.org.getPkValue()));
        return ConvertHost.convert(new LqdLocAmtConvertPlugin(), payBill, "ap_liquidation", new ConvertRuleElement(),
                option, usdBill, cnyBill);
    }

    @Test
    void itClearsPartPaymentsOfTheOrgInTheBooksCurrency() {
        ConvertHost.param(false, "ap_036", dec("100"));

        BeforeBuildRowConditionEventArgs condition = clear();

        // The row filter is expected to be limited to the org as settlement org, through one
        // custom expression and one QFilter.
        assertTrue(condition.getCustFilterExpression().contains("entry.settleorg = " + ConvertHost.org.getPkValue()));
        assertEquals(1, condition.getCustQFilters().size());
        DynamicObject row = usdBill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("bd_material", row.getString("itemtype"));
        // 50 × 7 = 350.00; the bill totals 80 in USD and 80 × 7 = 560.00 in CNY.
        assertEquals(dec("350.00"), row.getBigDecimal("e_lqdlocalamt"));
        assertEquals(dec("80"), usdBill.getBigDecimal("liquidationamt"));
        assertEquals(dec("560.00"), usdBill.getBigDecimal("liquidationlocalamt"));
        // The item type follows whichever field the row has filled: material or expense item.
        assertEquals("er_expenseitemedit", cnyBill.getDynamicObjectCollection("entryentity").get(0).getString("itemtype"));
        assertEquals(dec("20.00"), cnyBill.getBigDecimal("liquidationlocalamt"));
    }

    @Test
    void aSourceBillOverTheClearingRangeIsRefused() {
        ConvertHost.param(false, "ap_036", dec("60"));

        KDBizException e = assertThrows(KDBizException.class, this::clear);

        // The message is expected to join the display name set in clear() with the source bill
        // number FK-1.
        assertEquals("付款单FK-1清理失败：未结算金额超过清理范围，如需继续清理，请修改系统参数-应付-付款清理范围。", e.getMessage());
    }
}
