package kd.bos.ext.scmc.changemodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.scmc.changemodel.helper.ChangeModelHelper;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Plays the host of the change-model jobs: a purchase-order bill type, its revise change model, bills and logs. */
public final class ChangeModelHost {

    public static final String BILL = "pm_purorderbill";

    private ChangeModelHost() {
    }

    /** Starts again: empty store, no services, user 1001; registers the bill type (header fields, entry billentry). */
    public static void reset() {
        // The store and the registered services are emptied before the type is registered, so no
        // bill or service from an earlier test remains.
        DataStore.clear();
        DispatchServiceHelper.reset();
        RequestContext.get().setUserId("1001");
        BillEntityType type = new BillEntityType(BILL);
        // billno is marked as the bill number field.
        type.setBillNo("billno");
        for (String field : new String[]{"billno", "changestatus", "version", "changer", "changedate", "remark"}) {
            type.addProperty(new DynamicProperty(field));
        }
        EntryType entry = new EntryType("billentry");
        entry.addProperty(new DynamicProperty("qty"));
        type.addProperty(new EntryProp("billentry", entry));
        EntityMetadataCache.registerDataEntityType(type);
    }

    /** Stores the enabled revise change model (type A) of the bill, with the fields that may be revised. */
    public static DynamicObject saveChangeModel(String... reviseFields) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("plat_changemodel");
        model.set("srcbill", BILL);
        // enable is kept as the string "1"; tests write "0" to switch the model off.
        model.set("enable", "1");
        model.set("changetype", "A");
        DynamicObjectCollection rows = model.getDynamicObjectCollection("revisefields");
        for (String field : reviseFields) {
            // Rows are built from the collection's own type so they carry the revisefields row
            // fields.
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("revisefield", field);
            row.set("canrevise", true);
            row.set("canreviselog", true);
            rows.add(row);
        }
        return save(model);
    }

    /** Sets a value of the stored change model (its only one). */
    public static void setOnChangeModel(String field, Object value) {
        // Loads every change model and changes the first; with more than one stored, the others
        // stay as they are.
        DynamicObject model = BusinessDataServiceHelper.load("plat_changemodel", null, null)[0];
        model.set(field, value);
        save(model);
    }

    /** Stores a bill with its number, change status and version, and one entry row. */
    public static DynamicObject saveBill(String billNo, String changeStatus, Object version) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        bill.set("changestatus", changeStatus);
        bill.set("version", version);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        DynamicObject row = new DynamicObject(entries.getDynamicObjectType());
        row.set("id", DataStore.newId());
        // Each bill gets one row with qty 5, which passes a "qty > 0" validation.
        row.set("qty", 5);
        entries.add(row);
        return save(bill);
    }

    /** Stores a change log of a bill (plat_xbilllog): its version and status, and fields changed ("entry/row/field"). */
    public static void saveLog(Object billId, int version, String status, String... changedFields) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("plat_xbilllog");
        log.set("srcbillid", billId);
        log.set("srcbillversion", version);
        log.set("changestatus", status);
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        for (String changed : changedFields) {
            // For example, "billentry/7/qty" gives entry key billentry, row id 7 and field key
            // qty. A value with fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] parts = changed.split("/");
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("entrykey", parts[0]);
            row.set("rowid", parts[1]);
            row.set("fieldkey", parts[2]);
            rows.add(row);
        }
        save(log);
    }

    /** The change service of the supply chain (mpscmm/msbd): records a revise log, gives back the bill to save. */
    public static class BillChangeService {
        /**
         * Calls are recorded in order as {original bill, revised bill, op type}.
         */
        public final List<Object[]> logs = new ArrayList<>();

        public DynamicObject recReviseLog(DynamicObject originalBill, DynamicObject reviseBill, String opType) {
            logs.add(new Object[]{originalBill, reviseBill, opType});
            // The revised bill is given back unchanged.
            return reviseBill;
        }
    }

    /** Stores user 1001 and registers the change service; the host's part of a revise server operation. */
    public static BillChangeService startHost(String... reviseFields) {
        // reset comes first, so anything stored before is dropped.
        reset();
        saveChangeModel(reviseFields);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1001L);
        save(user);
        BillChangeService service = new BillChangeService();
        // Registered under mpscmm / msbd / BillChangeService, the names the operation is
        // dispatched by.
        DispatchServiceHelper.registerService("mpscmm", "msbd", "BillChangeService", service);
        return service;
    }

    /** Runs the server operation on the bills, with the option the client fills from the change scheme. */
    public static void run(EntityOperateService service, String key, DynamicObject... bills) throws Exception {
        // The service is initialised before its option is set and the bills are run.
        service.initialize(EntityMetadataCache.getDataEntityType(BILL), key, null);
        OperateOption option = OperateOption.create();
        // Every mapped custom parameter of the change scheme becomes a variable of the option, as
        // the client would fill it.
        ChangeModelHelper.getCusParaMapping(BILL).forEach(option::setVariableValue);
        service.setOption(option);
        service.invokeOperation(bills);
    }

    public static DynamicObject stored(Object pk) {
        // Reads the bill back from the store by pk.
        return BusinessDataServiceHelper.loadSingle(pk, BILL, null);
    }

    public static DynamicObject save(DynamicObject obj) {
        // Returns the same object, now saved, so callers can read its pk.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
