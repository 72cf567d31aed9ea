/*
 * Builds the shared data for the serial-number operation tests. openBill clears the store and
 * registers the im_otherinbill metadata. It saves a material with serial numbers enabled, a unit
 * and an org, then a one-row bill in the given status, and an sbs_snbillconfig that tells the
 * operations where material, inventory org, base quantity and lot number are found. view opens the
 * stored bill with its row selected, and operation initialises an op with an entry parameter.
 * expectedParams gives the map the opened forms should receive. The bill is kept in a static
 * field, so openBill must run before view or expectedParams.
 */
package kd.bos.ext.scmc.sn.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** An other-in bill with one material row, its serial-number settings, and the bill's form as the host opens it. */
class SnHost {

    /**
     * A fixed entry row id, so tests can find the relation rows the operations write by entryid.
     */
    static final long ENTRY_ID = 501L;

    /**
     * Set by each openBill; later calls replace it, so tests use the bill of their latest
     * openBill.
     */
    static DynamicObject bill;

    static BillView openBill(String billStatus, String serialNumber) {
        // Clears the store so relations, materials and configs from an earlier test do not leak
        // in.
        DataStore.clear();
        BillEntityType type = new BillEntityType("im_otherinbill");
        EntryType entry = new EntryType("billentry");
        // baseqty is a quantity tied to the unit field baseunit, and serialnumber is a plain text
        // field on the row.
        entry.addProperty(new QtyProp("baseqty", "baseunit"));
        entry.addProperty(new TextProp("serialnumber"));
        type.addProperty(new EntryProp("billentry", entry));
        EntityMetadataCache.registerDataEntityType(type);

        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_materialinventoryinfo");
        material.set("enableserial", true);
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // Saved before the bill so that the bill's references hold stored objects with primary
        // keys.
        SaveServiceHelper.save(new DynamicObject[]{material, unit, org});

        bill = BusinessDataServiceHelper.newDynamicObject("im_otherinbill");
        // A, B and C are the statuses the tests use: A opens the forms, B is refused by the entry
        // operation, and C is used for viewing.
        bill.set("billstatus", billStatus);
        bill.set("org", org);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("id", ENTRY_ID);
        row.set("material", material);
        row.set("baseunit", unit);
        row.set("baseqty", new BigDecimal("3"));
        row.set("lotnumber", "LOT-7");
        // May be null. ViewSerialNumberOpTest passes SN-0001 to have a serial number written to
        // the relation.
        row.set("serialnumber", serialNumber);
        SaveServiceHelper.save(new DynamicObject[]{bill});

        // Enables serial-number handling for the bill's entry and names its material, inventory
        // org and base quantity columns.
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("sbs_snbillconfig");
        cfg.set("srcbillobj", "im_otherinbill");
        cfg.set("srcbillentry", "billentry");
        cfg.set("enable", true);
        cfg.set("materialcol", "billentry.material");
        cfg.set("invorgcol", "org");
        cfg.set("snbaseqtycol", "billentry.baseqty");
        DynamicObjectCollection mainCols = cfg.getDynamicObjectCollection("snmainfentry");
        // Two mapping rows: invorg comes from the header org and lotnumber from the row's
        // lotnumber, which gives the invorg and lotnumber values in expectedParams.
        mainCols.addNew().set("snmainfcol", "invorg");
        mainCols.get(0).set("snmainfsrcbillcol", "org");
        mainCols.addNew().set("snmainfcol", "lotnumber");
        mainCols.get(1).set("snmainfsrcbillcol", "billentry.lotnumber");
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        return view();
    }

    /** The stored bill's form, its row selected. */
    static BillView view() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("im_otherinbill");
        // Opens by primary key so the view loads the stored bill, including changes saved after
        // openBill.
        parameter.setPkId(bill.getPkValue());
        BillView view = new BillView(parameter);
        EntryGrid grid = new EntryGrid("billentry");
        grid.selectRows(0);
        view.addControl(grid);
        return view;
    }

    /** The operation as the host creates it: its parameter names the entry. */
    static <T extends SerialNumberOp> T operation(T op, BillView view, String entryId) {
        Map<String, Object> custom = new HashMap<>();
        // A null entry id gives an empty parameter instead of JSON, which is the
        // unconfigured-entry case.
        custom.put("parameter", entryId == null ? "" : "{\"entryid\":\"" + entryId + "\"}");
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("parameter", custom);
        op.initialize(opMeta);
        op.setView(view);
        return op;
    }

    static Map<String, Object> expectedParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("material", bill.getDynamicObjectCollection("billentry").get(0).getDynamicObject("material").getPkValue());
        params.put("unit", bill.getDynamicObjectCollection("billentry").get(0).getDynamicObject("baseunit").getPkValue());
        // The Integer 3, while the row holds the BigDecimal 3. Map equality uses equals, so the
        // shown params must carry an Integer for the comparison to pass.
        params.put("qty", 3);
        params.put("billid", bill.getPkValue());
        params.put("billtype", "im_otherinbill");
        params.put("entryid", ENTRY_ID);
        params.put("entrykey", "billentry");
        params.put("invorg", bill.getDynamicObject("org").getPkValue());
        // The bill sets neither a warehouse nor a location, so both keys are present with null
        // values.
        params.put("curwarehous", null);
        params.put("curlocation", null);
        params.put("lotnumber", "LOT-7");
        return params;
    }
}
