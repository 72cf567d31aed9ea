/*
 * Tests ClosePeriodCheckExecutor.execute on the check items that CheckHost serves. They cover each
 * item's status and message, the final approval flag, and the rows written to fcm_checklog. They
 * also cover the exceptions for an unlicensed custom item, a missing app, a missing period and an
 * unknown item method. host() rebuilds app 1GL, period 1001, three vouchers and an enabled book of
 * org 7 before each test.
 */
package kd.bos.ext.fi.fcm;

import static kd.bos.ext.fi.fcm.CheckHost.item;
import static kd.bos.ext.fi.fcm.CheckHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult.CheckResultWrapper;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.fcm.plugins.FooPlugin;
import kd.bos.ext.fi.gl.closeperiod.StartPeriodExistsCheckPlugin;
import kd.bos.ext.fi.gl.closeperiod.VoucherPostCheckPlugin;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class ClosePeriodCheckExecutorTest {

    /**
     * Passes app id 1GL as saved in host(), org 7, period 1001 and the operation id op1, which
     * every log row must carry.
     */
    private static final CheckItemExecutionParam PARAM = new CheckItemExecutionParam("1GL", "", 7L, 1001L, null, "op1");

    @BeforeEach
    void host() {
        CheckHost.reset();
        save("bos_devportal_bizapp", "id", "1GL", "number", "gl");
        CheckHost.period(1001L, "2026-01", "2026-01-01", "2026-01-31");
        // The period property is declared as a reference to bd_period before the vouchers are
        // saved.
        EntityMetadataCache.getDataEntityType("gl_voucher").addProperty(new BasedataProp("period", "bd_period"));
        // V1 is posted and V3 belongs to org 8, so V2 is the only unposted voucher of org 7.
        save("gl_voucher", "billno", "V1", "org", 7L, "period", 1001L, "ispost", true);
        save("gl_voucher", "billno", "V2", "org", 7L, "period", 1001L, "ispost", false);
        save("gl_voucher", "billno", "V3", "org", 8L, "period", 1001L, "ispost", false);
        save("gl_accountbook", "number", "B7", "org", 7L, "enable", "1", "startperiod", 1001L);
    }

    @Test
    void presetItemsRunThroughTheirPluginsAndEachResultComesBack() {
        // FooPlugin always fails and echoes its define parameters, so the expected message is
        // "{bizobj=x}".
        CheckItemDetail foo = item(1L, "示例", FooPlugin.class.getName(), true);
        foo.setPluginDefineParams(Collections.singletonMap("bizobj", "x"));
        // This item has no plugin. It selects gl_voucher rows of the period and org that match
        // ispost = false, and V2 matches, so it fails with the condition message.
        CheckItemDetail standard = item(4L, "未过账凭证", null, true);
        standard.setMethod("1");
        standard.setCheckBillId("gl_voucher");
        standard.setPeriodPropName("period");
        standard.setOrgPropValue("org");
        standard.setCheckCondition(new QFilter("ispost", "=", false).toSerializedString());
        // Item 3 names String, a class that is not a check plugin, so it must end as ERROR with
        // the configuration message rather than abort the whole run.
        CheckHost.checkItems(foo, item(2L, "凭证过账", VoucherPostCheckPlugin.class.getName(), true),
                item(3L, "坏插件", String.class.getName(), true), standard,
                item(5L, "启用期间", StartPeriodExistsCheckPlugin.class.getName(), true));

        CheckExecutionResult result = ClosePeriodCheckExecutor.instance.execute(PARAM);

        // toMap throws IllegalStateException on a repeated key, so the item names here must be
        // unique.
        Map<String, CheckResultWrapper> byName = result.getItemCheckResultList().stream()
                .collect(Collectors.toMap(x -> x.getCheckItem().getName(), x -> x));
        assertEquals(ExecuteStatus.PASS, byName.get("启用期间").getExecuteStatus());
        assertEquals(ExecuteStatus.FAIL, byName.get("示例").getExecuteStatus());
        assertEquals("{bizobj=x}", byName.get("示例").getErrMsg());
        assertEquals(ExecuteStatus.FAIL, byName.get("凭证过账").getExecuteStatus());
        assertEquals("凭证过账检查不通过：V2", byName.get("凭证过账").getErrMsg());
        assertEquals(ExecuteStatus.ERROR, byName.get("坏插件").getExecuteStatus());
        assertEquals("检查项插件配置不正确，请联系开发人员处理。", byName.get("坏插件").getErrMsg());
        assertEquals(ExecuteStatus.FAIL, byName.get("未过账凭证").getExecuteStatus());
        assertEquals("存在满足检查项配置条件的数据", byName.get("未过账凭证").getErrMsg());
        // Items of the error suggest type failed, so final approval is refused.
        assertFalse(result.isFinalApproval());
        List<DynamicObject> logs = DataStore.select("fcm_checklog", null);
        // One log row is written for each item, five in all.
        assertEquals(5, logs.size());
        assertTrue(logs.stream().allMatch(x -> "op1".equals(x.getString("operationid")) && x.getString("billno").startsWith("CIE")));
        assertEquals(1, logs.stream().filter(x -> x.getInt("result") == ExecuteStatus.ERROR.getCode()).count());
    }

    @Test
    void aCustomItemStopsAtTheLicenceCheck() {
        // Item 5 is not system preset, which makes it a custom item.
        CheckHost.checkItems(item(1L, "示例", FooPlugin.class.getName(), true), item(5L, "自建检查", FooPlugin.class.getName(), false));

        KDBizException e = assertThrows(KDBizException.class, () -> ClosePeriodCheckExecutor.instance.execute(PARAM));

        // The message names only the custom item. No log is written, because execute stops before
        // any item runs.
        assertEquals("存在未禁用的自定义检查项，请购买结账监控特性许可，或禁用以下检查项：自建检查", e.getMessage());
        assertTrue(DataStore.select("fcm_checklog", null).isEmpty());
    }

    @Test
    void itRefusesWhatItCannotCheckAndPassesWhenNothingFails() {
        // A null app id is refused when execute is called.
        assertEquals("参数:bizAppCode 没有进行初始设置，不能执行结账检查项", assertThrows(KDBizException.class, () ->
                ClosePeriodCheckExecutor.instance.execute(new CheckItemExecutionParam(null, "", 7L, 1001L, null, ""))).getMessage());
        // A null period is refused by the param constructor itself, before any execution.
        assertEquals("当前期间不存在，检查项无法执行", assertThrows(KDBizException.class, () ->
                new CheckItemExecutionParam("1GL", "", 7L, null, null, "")).getMessage());
        CheckItemDetail unknown = item(6L, "未知", null, true);
        // Method "3" is not recognised, so the whole execute throws instead of marking only this
        // item.
        unknown.setMethod("3");
        CheckHost.checkItems(unknown);
        assertEquals("无法识别的期末检查项类型", assertThrows(KDBizException.class, () ->
                ClosePeriodCheckExecutor.instance.execute(PARAM)).getMessage());

        CheckItemDetail suggestion = item(1L, "示例", FooPlugin.class.getName(), true);
        // Suggest type 1 marks a failure as advice only.
        suggestion.setSuggestType(1);
        CheckHost.checkItems(suggestion, item(2L, "凭证过账", VoucherPostCheckPlugin.class.getName(), true));
        // Org 9 has no voucher, so the posting item passes, and only the suggestion fails, which
        // still allows final approval.
        CheckExecutionResult result = ClosePeriodCheckExecutor.instance.execute(
                new CheckItemExecutionParam("1GL", "", 9L, 1001L, null, ""));
        assertTrue(result.isFinalApproval(), "only a suggestion failed");
    }
}
