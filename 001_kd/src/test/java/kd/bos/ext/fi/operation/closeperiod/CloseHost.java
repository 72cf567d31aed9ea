package kd.bos.ext.fi.operation.closeperiod;

import static kd.bos.ext.fi.fcm.CheckHost.date;
import static kd.bos.ext.fi.fcm.CheckHost.ref;
import static kd.bos.ext.fi.fcm.CheckHost.save;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.ext.fi.fcm.CheckHost;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.fcm.plugins.BillHadGenVoucherPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.DataStore;
import kd.bos.service.AppLogService;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The host of the period closing in tests: the AR books of orgs 11-15, all in January; 12 has a bill without voucher
 * (the check item "单据生成凭证" fails), 13 no period type (the AR app's book service knows no book of it), 14 is locked
 * by another closing, 15 is not initialized.
 */
public class CloseHost {

    /** The AR app's book query service: its books (ar_init) of the orgs asked for that have a period type, as JSON. */
    public static class BookQueryService {
        /**
         * Org 13's book, saved with no period type, is left out by the != 0 test, so the service
         * knows no book of it.
         */
        public String queryBooks(Map<String, Object> param) {
            return JSON.toJSONString(DataStore.select("ar_init", null).stream()
                    .filter(x -> ((List<?>) param.get("orgIds")).contains(x.getLong("org.id")) && x.getLong("periodtype") != 0)
                    .map(x -> ImmutableMap.of("orgId", x.getLong("org.id"), "bookTypeId", x.getLong("booktype"), "periodTypeId",
                            x.getLong("periodtype"), "currentPeriodId", x.getLong("curperiod"), "isEndInit", x.getBoolean("isendinit") ? "1" : "0"))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Registered below so that the closing service can be initialized on it.
     */
    public final BasedataEntityType bookType = new BasedataEntityType("ar_init");

    /** The books by org. */
    public final Map<Long, Object> books = new HashMap<>();

    public CloseHost() throws Exception {
        CheckHost.reset();
        AppLogService.INSTANCE.clear();
        CheckHost.period(1001L, "2026-01", "2026-01-01", "2026-01-31");
        CheckHost.period(1002L, "2026-02", "2026-02-01", "2026-02-28");
        save("bos_devportal_bizapp", "id", "1AR", "number", "ar");
        save("bd_bookregister", "bizapp", "ar", "closeentity", "ar_init", "closeopkey", "closeperiod", "orgfield", "org",
                "querybookmservice", "fi,ar,BookQueryService,queryBooks");
        DispatchServiceHelper.registerService("fi", "ar", "BookQueryService", new BookQueryService());
        // Ties the entity to the bd_bookregister row whose bizapp is "ar".
        bookType.setBizAppNumber("ar");
        bookType.addProperty(new MainOrgProp("org", "bos_org"));
        bookType.addProperty(new DynamicProperty("number"));
        EntityMetadataCache.registerDataEntityType(bookType);
        // Orgs 11 to 15 inclusive; books keeps each book's pk for close(), errors() and
        // lockElsewhere().
        for (long org = 11; org <= 15; org++) {
            // Org 13 gets no period type and org 15 is not initialized.
            books.put(org, save("ar_init", "number", "AR-" + org, "org", ref("bos_org", org), "curperiod", ref("bd_period", 1001L),
                    "periodtype", org == 13 ? null : ref("bd_periodtype", 1L), "isendinit", org != 15).getPkValue());
        }
        Object checkingBill = CheckHost.checkingBill();
        // Org 11's bill has a voucher and org 12's has none, so only org 12 fails "单据生成凭证".
        save("gl_voucher", "sourcebill", save("ar_finarbill", "org", 11L, "bizdate", date("2026-01-05"), "billstatus", "C").getPkValue());
        save("ar_finarbill", "org", 12L, "bizdate", date("2026-01-06"), "billstatus", "C");
        CheckItemDetail item = CheckHost.item(1L, "单据生成凭证", BillHadGenVoucherPlugin.class.getName(), true);
        item.setPluginDefineParams(Collections.singletonMap("bizobj", checkingBill));
        CheckHost.checkItems(item);
        // Last, since the lock is taken on the book's pk, filled in above.
        lockElsewhere(14L);
    }

    /** Another closing holds the lock of the org's book. */
    public void lockElsewhere(long org) throws Exception {
        try (DataMutex mutex = DataMutex.create()) {
            // An org outside 11 to 15 has no book and throws NullPointerException here.
            mutex.require(books.get(org).toString(), "ar_closeperiod", "ar_init", "closeperiod", true);
        }
    }

    /** The platform runs the closing operation of the app "ar" on the books of the orgs given. */
    public OperationResult close(ClosePeriodService service, long... orgs) throws Exception {
        OperateOption option = OperateOption.create();
        option.setVariableValue("bizapp", "ar");
        option.setVariableValue("closeCacheKey", "c1");
        service.setOption(option);
        service.setOperateMetaMap(Collections.singletonMap("name", "结账"));
        service.initialize(bookType, "closeperiod", null);
        // Orgs are turned into their book pks in the order given.
        return service.excute(java.util.Arrays.stream(orgs).mapToObj(books::get).toArray());
    }

    public OperationResult close(long... orgs) throws Exception {
        return close(new ClosePeriodService(), orgs);
    }

    /** The messages of the result by org. */
    public Map<Long, String> errors(OperationResult result) {
        // Book pks are distinct, so the inverted map has one org per pk.
        Map<Object, Long> orgs = books.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        return result.getAllErrorOrValidateInfo().stream()
                .collect(Collectors.toMap(x -> orgs.get(x.getPkValue()), IOperateInfo::getMessage, (a, b) -> a + ";" + b));
    }

    /** The lines of the operation log, as "org:description". */
    public List<String> logs() {
        // Lines read as "12:" followed by the description.
        return AppLogService.INSTANCE.getLogs().stream().map(x -> x.getOrgID() + ":" + x.getOpDescription())
                .collect(Collectors.toList());
    }

    /** The current period of the book of the org. */
    public long period(long org) {
        // Throws NoSuchElementException for an org without a book.
        return DataStore.select("ar_init", null).stream().filter(x -> x.getLong("org.id") == org).findFirst().get().getLong("curperiod");
    }
}
