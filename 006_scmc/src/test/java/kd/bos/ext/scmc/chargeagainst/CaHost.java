/*
 * Builds the in-memory host state that the charge-against tests run on. reset must come first. It
 * clears stored data and the recorded dispatch, tracker and operation calls, sets the request
 * user, and empties the inventory parameter table. It also registers three bill types with the
 * same billentry shape and stores an org and the user. newBill fills a bill from that org, freshly
 * stored base data and one row; bill also stores it, and option packs two dates into an
 * OperateOption.
 */
package kd.bos.ext.scmc.chargeagainst;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Inventory bills as the host keeps them for a charge-against: their types, the stored bills, the user. */
public class CaHost {

    /**
     * Set as the request's user id and stored as a bos_user, so the current user also exists as
     * stored data.
     */
    public static final long USER = 9L;

    /**
     * Set by reset and read by newBill for the bill and the row's settle org; before any reset it
     * is null.
     */
    public static DynamicObject org;

    /** Starts the host again: no data, services, links or operations; the bill types the tests use. */
    public static void reset() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        BFTrackerServiceHelper.reset();
        OperationServiceHelper.reset();
        RequestContext.get().setUserId(String.valueOf(USER));
        // Create-if-missing followed by delete: the table can outlive a test but starts every
        // reset empty.
        DB.execute(DBRoute.of("scm"), "create table if not exists t_im_invdbparam (forgid bigint, fkey varchar(50), fvalue varchar(50))");
        DB.execute(DBRoute.of("scm"), "delete from t_im_invdbparam");
        // Each pair is an entity number and its display name, and all three types get the same
        // bill number, status, main org, app and entry settings.
        for (String[] bill : new String[][]{{"im_saloutbill", "销售出库单"}, {"im_otheroutbill", "其他出库单"},
                {"ar_finarbill", "财务应收单"}}) {
            BillEntityType type = new BillEntityType(bill[0]);
            type.setDisplayName(new LocaleString(bill[1]));
            type.setBillNo("billno");
            type.setBillStatus("billstatus");
            type.setMainOrg("org");
            type.setAppId("im");
            EntryType entry = new EntryType("billentry");
            // The second argument names unit as the quantity's unit field.
            entry.addProperty(new QtyProp("qty", "unit"));
            entry.addProperty(new AmountProp("amount"));
            type.addProperty(new EntryProp("billentry", entry));
            EntityMetadataCache.registerDataEntityType(type);
        }
        org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", USER);
        // The org and the user are stored together in one save.
        SaveServiceHelper.save(new DynamicObject[]{org, user});
    }

    /** An audited bill with one row, stored. */
    public static DynamicObject bill(String type, String billno, String qty, String amount) {
        // The object returned is the one just saved, so callers can read its pk from it.
        DynamicObject bill = newBill(type, billno, qty, amount);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** An audited bill with one row, not stored yet. */
    public static DynamicObject newBill(String type, String billno, String qty, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(type);
        bill.set("billno", billno);
        bill.set("billstatus", "C");
        bill.set("org", org);
        // biztype and invscheme each get a newly stored base-data object with number 210, so every
        // newBill stores two more records.
        bill.set("biztype", baseData("bd_biztype", "210"));
        bill.set("invscheme", baseData("im_invscheme", "210"));
        bill.set("asyncstatus", "B");
        bill.set("bookdate", date(5));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        // Row ids come from DataStore.newId, so rows of different bills never share an id.
        row.set("id", DataStore.newId());
        // qty and amount arrive as strings and become exact BigDecimals, which lets callers pass
        // negative values such as "-3".
        row.set("qty", new BigDecimal(qty));
        row.set("amount", new BigDecimal(amount));
        row.set("entrysettleorg", org);
        return bill;
    }

    public static DynamicObject baseData(String type, String number) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(type);
        data.set("number", number);
        // bizdirection "0" is set on every base-data object whatever its type.
        data.set("bizdirection", "0");
        SaveServiceHelper.save(new DynamicObject[]{data});
        return data;
    }

    /** A day of March 2026. */
    @SuppressWarnings("deprecation")
    public static Date date(int day) {
        // The deprecated constructor counts years from 1900 and months from zero, so only the day
        // varies between calls, at midnight in the default time zone.
        return new Date(126, 2, day);
    }

    public static OperateOption option(Date bookDate, Date caDate) {
        OperateOption option = OperateOption.create();
        // Both dates travel as epoch milliseconds in string form, under the variables bookDate and
        // cadate.
        option.setVariableValue("bookDate", String.valueOf(bookDate.getTime()));
        option.setVariableValue("cadate", String.valueOf(caDate.getTime()));
        return option;
    }
}
