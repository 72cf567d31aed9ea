package kd.bos.ext.fi.operation.closeperiod;

import static kd.bos.ext.fi.fcm.CheckHost.date;
import static kd.bos.ext.fi.fcm.CheckHost.ref;
import static kd.bos.ext.fi.fcm.CheckHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.fcm.plugins.BillHadGenVoucherPlugin;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.DataStore;
import kd.bos.service.AppLogService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ClosePeriodServiceTest {

    private final BasedataEntityType bookType = new BasedataEntityType("ar_init");

    /** The AR books of orgs 11-15, all in January; 12 has a bill without voucher, 13 no system status, 15 is not initialized. */
    private final Map<Long, Object> books = new HashMap<>();

    @BeforeEach
    void host() throws Exception {
        CheckHost.reset();
        AppLogService.INSTANCE.clear();
        CheckHost.period(1001L, "2026-01", "2026-01-01", "2026-01-31");
        CheckHost.period(1002L, "2026-02", "2026-02-01", "2026-02-28");
        save("bos_devportal_bizapp", "id", "1AR", "number", "ar");
        save("bd_bookregister", "bizapp", "ar", "closeentity", "ar_init", "closeopkey", "closeperiod", "orgfield", "org");
        bookType.setBizAppNumber("ar");
        bookType.addProperty(new MainOrgProp("org", "bos_org"));
        bookType.addProperty(new DynamicProperty("number"));
        EntityMetadataCache.registerDataEntityType(bookType);
        for (long org = 11; org <= 15; org++) {
            books.put(org, save("ar_init", "number", "AR-" + org, "org", ref("bos_org", org), "curperiod", ref("bd_period", 1001L)).getPkValue());
            if (org != 13) {
                save("bd_systemstatus", "appnum", "ar", "org", ref("bos_org", org), "periodtype", ref("bd_periodtype", 1L),
                        "curperiod", ref("bd_period", 1001L), "isendinit", org != 15);
            }
        }
        Object checkingBill = CheckHost.checkingBill();
        save("gl_voucher", "sourcebill", save("ar_finarbill", "org", 11L, "bizdate", date("2026-01-05"), "billstatus", "C").getPkValue());
        save("ar_finarbill", "org", 12L, "bizdate", date("2026-01-06"), "billstatus", "C");
        CheckItemDetail item = CheckHost.item(1L, "单据生成凭证", BillHadGenVoucherPlugin.class.getName(), true);
        item.setPluginDefineParams(Collections.singletonMap("bizobj", checkingBill));
        CheckHost.checkItems(item);
        try (DataMutex mutex = DataMutex.create()) {
            mutex.require(books.get(14L).toString(), "ar_closeperiod", "ar_init", "closeperiod", true);
        }
    }

    private OperationResult close(Object... bookIds) throws Exception {
        ClosePeriodService service = new ClosePeriodService();
        OperateOption option = OperateOption.create();
        option.setVariableValue("bizapp", "ar");
        option.setVariableValue("closeCacheKey", "c1");
        service.setOption(option);
        service.setOperateMetaMap(Collections.singletonMap("name", "结账"));
        service.initialize(bookType, "closeperiod", null);
        return service.excute(bookIds);
    }

    @Test
    void closingMovesThePassingBookToTheNextPeriodAndTellsWhyTheOthersFailed() throws Exception {
        OperationResult result = close(books.values().toArray());

        assertFalse(result.isSuccess());
        Map<Long, Long> periods = DataStore.select("ar_init", null).stream()
                .collect(Collectors.toMap(x -> x.getLong("org.id"), x -> x.getLong("curperiod")));
        assertEquals(1002L, periods.get(11L).longValue());
        assertEquals(4, periods.values().stream().filter(x -> x == 1001L).count());
        Map<Object, String> errors = result.getAllErrorOrValidateInfo().stream()
                .collect(Collectors.toMap(IOperateInfo::getPkValue, IOperateInfo::getMessage, (a, b) -> a + ";" + b));
        assertEquals("单据生成凭证", errors.get(books.get(12L)));
        assertEquals("账簿信息不存在", errors.get(books.get(13L)));
        assertEquals("当前组织正在结账中", errors.get(books.get(14L)));
        assertEquals("账簿未结束初始化，不能结账", errors.get(books.get(15L)));
        assertEquals(4, errors.size());
        assertFalse(DataMutex.isLocked(books.get(11L).toString(), "ar_closeperiod", "ar_init"), "its lock is released");
        assertTrue(DataMutex.isLocked(books.get(14L).toString(), "ar_closeperiod", "ar_init"), "the other closing keeps its lock");
        List<String> logs = AppLogService.INSTANCE.getLogs().stream().map(x -> x.getOrgID() + ":" + x.getOpDescription())
                .collect(Collectors.toList());
        assertTrue(logs.contains("11:结账失败") && logs.contains("14:当前组织正在结账中"), logs.toString());
        assertTrue(ClosePeriodResultServiceHelper.getResults("c1").stream()
                .anyMatch(x -> "单据生成凭证".equals(x.getCheckItem()) && "0".equals(x.getCheckState())));
    }

    @Test
    void checksRunInTheTransactionWhenTheAppSaysSoAndASuggestionDoesNotStopTheClosing() throws Exception {
        DynamicObject register = DataStore.select("bd_bookregister", null).get(0);
        register.set("validatebeforetx", false);
        SaveServiceHelper.save(new DynamicObject[]{register});
        CheckItemDetail suggestion = CheckHost.item(1L, "单据生成凭证", BillHadGenVoucherPlugin.class.getName(), true);
        suggestion.setSuggestType(1);
        suggestion.setPluginDefineParams(Collections.singletonMap("bizobj", DataStore.select("fcm_checkingbill", null).get(0).getPkValue()));
        CheckHost.checkItems(suggestion);

        OperationResult result = close(books.get(11L), books.get(12L));

        assertTrue(result.isSuccess());
        assertTrue(DataStore.select("ar_init", null).stream().filter(x -> x.getLong("curperiod") == 1002L).count() == 2);
        OperateErrorInfo suggested = result.getAllErrorInfo().get(0);
        assertEquals(books.get(12L), suggested.getPkValue());
        assertEquals(ErrorLevel.Info, suggested.getLevel());
        assertEquals("单据生成凭证", suggested.getTitle());
    }
}
