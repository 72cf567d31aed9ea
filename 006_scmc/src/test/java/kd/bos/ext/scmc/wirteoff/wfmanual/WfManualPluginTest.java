package kd.bos.ext.scmc.wirteoff.wfmanual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper.ServiceCall;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class WfManualPluginTest {

    /** The write-off service: each bill's quantity goes down by what is written off of it. */
    public static class WriteOffService {
        public void startManualWriteOff(Long wfType, Map<String, Object> scheme, Date date,
                                        List<Map<Object, BigDecimal>> rows, Map<String, Object> params) {
            Map<?, ?> bills = (Map<?, ?>) params.get("entrybillmap");
            Map<?, ?> entries = (Map<?, ?>) params.get("entry");
            for (int i = 0; i < rows.size(); i++) {
                for (Map.Entry<Object, BigDecimal> row : rows.get(i).entrySet()) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getKey(), (String) bills.get(entries.get(i)));
                    bill.set("qty", bill.getBigDecimal("qty").subtract(row.getValue()));
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                }
            }
        }
    }

    private static final String[][] PARTIES = {{"_a", "im_purinbill"}, {"_b", "ap_finapbill"}};

    private FormView view;

    private WfManualPlugin plugin;

    private DynamicObject org;

    @BeforeEach
    void openTheWriteOffForm() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("mpscmm", "mscommon", "WriteOffService", new WriteOffService());
        RequestContext.get().setUserId("9");
        MainEntityType form = new MainEntityType("msmod_wfmanual");
        Map<String, String> entryBills = new HashMap<>();
        Map<String, String> mainFields = new HashMap<>();
        Map<String, String> cfgFilters = new HashMap<>();
        Map<String, List<String>> wfFields = new HashMap<>();
        for (String[] party : PARTIES) {
            BillEntityType bill = new BillEntityType(party[1]);
            bill.addProperty(new OrgProp("org", "bos_org"));
            bill.addProperty(new DateTimeProp("biztime"));
            bill.addProperty(new DecimalProp("qty"));
            EntityMetadataCache.registerDataEntityType(bill);
            EntryType entry = new EntryType("entry" + party[0]);
            entry.addProperty(new DecimalProp("billentryid" + party[0]));
            entry.addProperty(new DecimalProp("qty" + party[0]));
            DecimalProp cur = new DecimalProp("qty_cur" + party[0]);
            cur.setDisplayName(new LocaleString("本次核销数量"));
            entry.addProperty(cur);
            form.addProperty(new EntryProp("entry" + party[0], entry));
            entryBills.put("entry" + party[0], party[1]);
            mainFields.put("entry" + party[0], "qty@@A");
            cfgFilters.put("entry" + party[0], "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">\",\"value\":\"0\"}]}}");
            wfFields.put("entry" + party[0], Arrays.asList("qty"));
        }
        EntityMetadataCache.registerDataEntityType(form);
        org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[]{org});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msmod_wfmanual");
        view = new FormView(parameter);
        view.getModel().setValue("writeofftype", BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype"));
        view.getModel().getDataEntity().getDynamicObject("writeofftype").set("id", 7L);
        view.getModel().setValue("wfscheme", BusinessDataServiceHelper.newDynamicObject("msmod_scheme"));
        view.getModel().getDataEntity().getDynamicObject("wfscheme").set("id", 8L);
        for (String method : new String[]{"single", "whole", "redbluefirst", "equalsfirst", "onlyequals"}) {
            view.getModel().setValue(method, false);
        }
        view.getPageCache().put("wfcount", "2");
        view.getPageCache().put("entrybillmap", SerializationUtils.toJsonString(entryBills));
        view.getPageCache().put("entrywfmainfieldmap", SerializationUtils.toJsonString(mainFields));
        view.getPageCache().put("entryfilterstrmap", SerializationUtils.toJsonString(cfgFilters));
        view.getPageCache().put("entrywffieldmap", SerializationUtils.toJsonString(wfFields));
        for (String[] party : PARTIES) {
            view.addControl(new EntryGrid("entry" + party[0]));
            FilterGrid filter = new FilterGrid("filter" + party[0]);
            filter.setEntityNumber(party[1]);
            FilterCondition condition = new FilterCondition();
            condition.getFilterRow().add(new SimpleFilterRow("org", "=", org.getPkValue().toString()));
            condition.getFilterRow().add(new SimpleFilterRow("biztime", "is not null", null));
            filter.getFilterGridState().setFilterCondition(condition);
            view.addControl(filter);
        }
        plugin = new WfManualPlugin();
        plugin.setView(view);
    }

    /** A stored bill and its row on the form, with the quantity to write off now. */
    private DynamicObject row(int party, String qty, String cur) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(PARTIES[party][1]);
        bill.set("org", org);
        bill.set("biztime", new Date());
        bill.set("qty", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        String suffix = PARTIES[party][0];
        DynamicObject row = view.getModel().getEntryEntity("entry" + suffix).addNew();
        row.set("billentryid" + suffix, bill.getPkValue());
        row.set("qty" + suffix, new BigDecimal(qty));
        row.set("qty_cur" + suffix, new BigDecimal(cur));
        return bill;
    }

    private void select(int party, int... rows) {
        ((EntryGrid) view.getControl("entry" + PARTIES[party][0])).selectRows(rows);
    }

    private OperationResult writeOff() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "wfmanual", result));
        return result;
    }

    private List<String> rows(int party) {
        String suffix = PARTIES[party][0];
        List<String> rows = new java.util.ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entry" + suffix)) {
            rows.add(row.getBigDecimal("qty" + suffix).stripTrailingZeros().toPlainString() + "/"
                    + row.getBigDecimal("qty_cur" + suffix).stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    void balancedRowsAreWrittenOffAndTheRemainingBillsReloaded() {
        row(0, "100", "60");
        row(0, "50", "40");
        row(1, "100", "100");
        select(0, 0, 1);
        select(1, 0);

        writeOff();

        ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals("startManualWriteOff", call.methodName);
        assertEquals(7L, call.params[0]);
        assertEquals(8L, ((Map<?, ?>) call.params[1]).get("writeoffscheme"));
        assertEquals(Arrays.asList("40/40", "10/10"), rows(0));
        assertEquals(0, rows(1).size());
        assertEquals(Boolean.TRUE, view.isVisible("btncurwf"));
    }

    @Test
    void unbalancedRowsWaitForTheUsersConfirmation() {
        row(0, "100", "60");
        row(1, "100", "100");
        select(0, 0);
        select(1, 0);

        assertFalse(writeOff().isSuccess());
        assertEquals("存在主方辅方本次核销数量不一致的数据，请重新选择。", view.getNotifications("confirm").get(0));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());

        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "wfmanual", MessageBoxResult.Yes));
        assertEquals(Arrays.asList("40/40"), rows(0));
    }

    @Test
    void theRowsOfABillAreWrittenOffOneByOne() {
        // the in-bills write off their rows (billentry.qty > 0); the service here leaves the bills as they are
        DispatchServiceHelper.registerService("mpscmm", "mscommon", "WriteOffService", new Object() {
            public void startManualWriteOff(Long t, Map<?, ?> s, Date d, List<?> r, Map<?, ?> p) { }
        });
        BillEntityType type = new BillEntityType("im_purinbill");
        type.addProperty(new OrgProp("org", "bos_org"));
        type.addProperty(new DateTimeProp("biztime"));
        EntryType entry = new EntryType("billentry");
        entry.addProperty(new DecimalProp("qty"));
        type.addProperty(new EntryProp("billentry", entry));
        EntityMetadataCache.registerDataEntityType(type);
        Map<String, String> mainFields = SerializationUtils.fromJsonString(view.getPageCache().get("entrywfmainfieldmap"), Map.class);
        mainFields.put("entry_a", "billentry.qty@@A");
        view.getPageCache().put("entrywfmainfieldmap", SerializationUtils.toJsonString(mainFields));
        Map<String, String> cfgFilters = SerializationUtils.fromJsonString(view.getPageCache().get("entryfilterstrmap"), Map.class);
        cfgFilters.put("entry_a", cfgFilters.get("entry_a").replace("\"qty\"", "\"billentry.qty\""));
        view.getPageCache().put("entryfilterstrmap", SerializationUtils.toJsonString(cfgFilters));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        bill.set("org", org);
        bill.set("biztime", new Date());
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", new BigDecimal("100"));
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject row = view.getModel().getEntryEntity("entry_a").addNew();
        row.set("billentryid_a", bill.getDynamicObjectCollection("billentry").get(0).getPkValue());
        row.set("qty_a", new BigDecimal("100"));
        row.set("qty_cur_a", new BigDecimal("100"));
        row(1, "100", "100");
        select(0, 0);
        select(1, 0);

        writeOff();

        assertEquals(Arrays.asList("100/100"), rows(0));
    }

    @Test
    void eachPartyNeedsASelectedRowAndTheBillsMustNotHaveChanged() {
        DynamicObject bill = row(0, "100", "100");
        row(1, "100", "100");
        assertEquals("选择的主方单据不能为空，请先选择主方单据。", assertThrows(KDBizException.class, this::writeOff).getMessage());
        select(0, 0);
        assertEquals("所有参与方单据至少各选择一条数据，请选择单据。", assertThrows(KDBizException.class, this::writeOff).getMessage());

        select(1, 0);
        bill.set("qty", new BigDecimal("90"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertEquals("系统检查到单据已被修改，请重新刷新界面。", assertThrows(KDBizException.class, this::writeOff).getMessage());
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }
}
