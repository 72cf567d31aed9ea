package kd.bos.ext.scmc.wirteoff.wfmanual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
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
        /**
         * rows.get(i) belongs to the i-th entry of "entry". "entrybillmap" maps that entry to its
         * bill entity. Each key is a bill pk whose qty drops by the value.
         */
        public void startManualWriteOff(Long wfType, Map<String, Object> scheme, Date date,
                                        List<Map<Object, BigDecimal>> rows, Map<String, Object> params) {
            Map<?, ?> bills = (Map<?, ?>) params.get("entrybillmap");
            Map<?, ?> entries = (Map<?, ?>) params.get("entry");
            for (int i = 0; i < rows.size(); i++) {
                for (Map.Entry<Object, BigDecimal> row : rows.get(i).entrySet()) {
                    // i indexes both the rows and the entry list, so both must keep the same party
                    // order.
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getKey(), (String) bills.get(entries.get(i)));
                    bill.set("qty", bill.getBigDecimal("qty").subtract(row.getValue()));
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                }
            }
        }
    }

    /**
     * Suffix and bill entity per party. The suffix names each party's entry, fields, grid, label
     * and filter: entry_a, qty_cur_a, filter_a. Party 0 is the main party.
     */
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
        form.addProperty(new BasedataProp("writeofftype", "msmod_writeofftype"));
        form.addProperty(new BasedataProp("wfscheme", "msmod_scheme"));
        // the write-off type the form is opened for: its parties (bill, write-off field, filter) and its scheme
        DynamicObject wfType = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        // The service receives ids 7 and 8: the type as its first argument, and the scheme under
        // "writeoffscheme".
        wfType.set("id", 7L);
        wfType.set("number", "WF01");
        wfType.set("writeoffrecordbill", BusinessDataServiceHelper.newDynamicObject("bos_entityobject"));
        for (String[] party : PARTIES) {
            BillEntityType bill = new BillEntityType(party[1]);
            bill.setDisplayName(new LocaleString(party[1]));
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
            DynamicObject billEntry = wfType.getDynamicObjectCollection("writeoffbillentry").addNew();
            billEntry.set("isinvolved", true);
            billEntry.set("writeoffbilltype", BusinessDataServiceHelper.newDynamicObject("bos_entityobject"));
            billEntry.getDynamicObject("writeoffbilltype").set("number", party[1]);
            // Only bills with qty > 0 are reloaded, so a bill written down to zero drops off the
            // form.
            billEntry.set("filterconditiondesc_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">\",\"value\":\"0\"}]}}");
            DynamicObject wfField = billEntry.getDynamicObjectCollection("wffieldsubentry").addNew();
            wfField.set("writeofffieldkey", "qty");
            wfField.set("valuemethod", "A");
            wfField.set("writeoffcalcfield", true);
        }
        EntityMetadataCache.registerDataEntityType(form);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("msmod_scheme");
        scheme.set("id", 8L);
        scheme.set("writeofftype", wfType);
        scheme.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{wfType, scheme});
        org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[]{org});
        open();
    }

    private void open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msmod_wfmanual");
        parameter.setCustomParam("wftypenumber", "WF01");
        view = new FormView(parameter);
        for (String method : new String[]{"single", "whole", "redbluefirst", "equalsfirst", "onlyequals"}) {
            view.getModel().setValue(method, false);
        }
        for (String[] party : PARTIES) {
            view.addControl(new EntryGrid("entry" + party[0]));
            view.addControl(new Label("filtername" + party[0]));
            FilterGrid filter = new FilterGrid("filter" + party[0]);
            FilterCondition condition = new FilterCondition();
            // Reloads are filtered by org and a set biztime. row() sets both, so its bills match.
            condition.getFilterRow().add(new SimpleFilterRow("org", "=", org.getPkValue().toString()));
            condition.getFilterRow().add(new SimpleFilterRow("biztime", "is not null", null));
            filter.getFilterGridState().setFilterCondition(condition);
            view.addControl(filter);
        }
        plugin = new WfManualPlugin();
        plugin.setView(view);
        // The host's order: create the data, then bind it.
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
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

    /**
     * Simulates a successful "wfmanual" operation. The plugin sets success false when it needs
     * confirmation.
     */
    private OperationResult writeOff() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "wfmanual", result));
        return result;
    }

    /**
     * Each row as "qty/current" with trailing zeros stripped, for example "40/40".
     */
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
        // Party 0 writes off 60 + 40 = 100 against 100 on party 1, so the sides balance.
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
        // 100 − 60 = 40 and 50 − 40 = 10 remain, and each reloaded row's current quantity is the
        // remainder. Party 1's bill fell to 0 and is filtered out.
        assertEquals(Arrays.asList("40/40", "10/10"), rows(0));
        assertEquals(0, rows(1).size());
        assertEquals(Boolean.TRUE, view.isVisible("btncurwf"));
    }

    @Test
    void theFormOpensWithTheFirstEnabledSchemeByNumber() {
        // Scheme 8 becomes S-02 and an enabled S-01 is added; S-01 is the one expected.
        DynamicObject second = BusinessDataServiceHelper.loadSingle(8L, "msmod_scheme");
        second.set("number", "S-02");
        DynamicObject first = BusinessDataServiceHelper.newDynamicObject("msmod_scheme");
        first.set("number", "S-01");
        first.set("writeofftype", second.get("writeofftype"));
        first.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{second, first});

        open();

        assertEquals(first.getPkValue(), ((DynamicObject) view.getModel().getValue("wfscheme")).getPkValue());
    }

    @Test
    void unbalancedRowsWaitForTheUsersConfirmation() {
        // Party 0 writes off 60 against 100, which is unbalanced.
        row(0, "100", "60");
        row(1, "100", "100");
        select(0, 0);
        select(1, 0);

        assertFalse(writeOff().isSuccess());
        assertEquals("存在主方辅方本次核销数量不一致的数据，请重新选择。", view.getNotifications("confirm").get(0));
        // Nothing is written off until the user answers.
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());

        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "wfmanual", MessageBoxResult.Yes));
        // After Yes the write-off goes ahead: 100 − 60 = 40.
        assertEquals(Arrays.asList("40/40"), rows(0));
    }

    @Test
    void theRowsOfABillAreWrittenOffOneByOne() {
        // the in-bills write off their rows (billentry.qty > 0); the service here leaves the bills as they are
        DispatchServiceHelper.registerService("mpscmm", "mscommon", "WriteOffService", new Object() {
            public void startManualWriteOff(Long t, Map<?, ?> s, Date d, List<?> r, Map<?, ?> p) { }
        });
        BillEntityType type = new BillEntityType("im_purinbill");
        type.setDisplayName(new LocaleString("im_purinbill"));
        type.addProperty(new OrgProp("org", "bos_org"));
        type.addProperty(new DateTimeProp("biztime"));
        EntryType entry = new EntryType("billentry");
        entry.addProperty(new DecimalProp("qty"));
        type.addProperty(new EntryProp("billentry", entry));
        EntityMetadataCache.registerDataEntityType(type);
        DynamicObject wfType = BusinessDataServiceHelper.loadSingle(7L, "msmod_writeofftype");
        DynamicObject inBills = wfType.getDynamicObjectCollection("writeoffbillentry").get(0);
        inBills.getDynamicObjectCollection("wffieldsubentry").get(0).set("writeofffieldkey", "billentry.qty");
        // The filter moves to the entry's qty to match the write-off field.
        inBills.set("filterconditiondesc_tag", inBills.getString("filterconditiondesc_tag").replace("\"qty\"", "\"billentry.qty\""));
        SaveServiceHelper.save(new DynamicObject[]{wfType});
        open();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        bill.set("org", org);
        bill.set("biztime", new Date());
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", new BigDecimal("100"));
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject row = view.getModel().getEntryEntity("entry_a").addNew();
        // The row refers to the entry row's pk, not the bill's.
        row.set("billentryid_a", bill.getDynamicObjectCollection("billentry").get(0).getPkValue());
        row.set("qty_a", new BigDecimal("100"));
        row.set("qty_cur_a", new BigDecimal("100"));
        row(1, "100", "100");
        select(0, 0);
        select(1, 0);

        writeOff();

        // Only the entry with qty 100 returns; the zero entry is filtered out.
        assertEquals(Arrays.asList("100/100"), rows(0));
    }

    @Test
    void theOtherCurrentAmountFollowsTheEditedCurrentQuantity() {
        // Fields added to entry_a before open(), so the form is built with them.
        EntryType entry = (EntryType) EntityMetadataCache.getDataEntityType("msmod_wfmanual").getAllEntities().get("entry_a");
        for (String field : new String[]{"qty_a_cur", "amount_a", "amount_a_cur"}) {
            entry.addProperty(new DecimalProp(field));
        }
        open();
        row(0, "100", "100");
        view.getModel().getEntryEntity("entry_a").get(0).set("amount_a", new BigDecimal("200"));

        // With amount_a 200 over qty_a 100, a current quantity of 60 gives 200 × 60 / 100 = 120.
        plugin.propertyChanged(new PropertyChangedArgs(entry.getProperties().get("qty_a_cur"),
                new ChangeData[]{new ChangeData(0, new BigDecimal("100"), new BigDecimal("60"))}));

        // compareTo ignores scale, so 120 and 120.00 both pass.
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) view.getModel().getValue("amount_a_cur")));
    }

    @Test
    void eachPartyNeedsASelectedRowAndTheBillsMustNotHaveChanged() {
        DynamicObject bill = row(0, "100", "100");
        row(1, "100", "100");
        // The main party is checked first.
        assertEquals("选择的主方单据不能为空，请先选择主方单据。", assertThrows(KDBizException.class, this::writeOff).getMessage());
        select(0, 0);
        // With only the main party selected, every party still needs a row.
        assertEquals("所有参与方单据至少各选择一条数据，请选择单据。", assertThrows(KDBizException.class, this::writeOff).getMessage());

        select(1, 0);
        // The stored bill's qty now differs from the 100 loaded on the form.
        bill.set("qty", new BigDecimal("90"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertEquals("系统检查到单据已被修改，请重新刷新界面。", assertThrows(KDBizException.class, this::writeOff).getMessage());
        // Every refusal happens before the write-off service is called.
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }
}
