/*
 * Static helpers that build test data: reset clears DataStore and the services registered with
 * DispatchServiceHelper, save builds a DynamicObject from name/value pairs and stores it, and
 * period and checkingBill store base data through save. item builds check items, and checkItems
 * registers them as the fcm app's CheckItemMService, where the executor under test reads them as
 * JSON. Tests call reset first, then save their data and register their items, because all of it
 * lives in shared static state.
 */
package kd.bos.ext.fi.fcm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host of the close-period checks in tests: the apps, the periods, stored data and the fcm app's check item service. */
public class CheckHost {

    /** The fcm app's CheckItemMService: the check items its app has set up, as JSON. */
    public static class CheckItemMService {
        /**
         * Every call to queryCheckItems serializes this whole list with fastjson.
         */
        private final List<CheckItemDetail> items;

        CheckItemMService(List<CheckItemDetail> items) {
            this.items = items;
        }

        /**
         * The param is ignored, so each caller gets the same items whatever it asks.
         */
        public String queryCheckItems(String param) {
            return JSON.toJSONString(items);
        }
    }

    /**
     * Clears both stores so that rows and services left by an earlier test cannot leak into the
     * next one.
     */
    public static void reset() {
        DataStore.clear();
        DispatchServiceHelper.reset();
    }

    /**
     * namesAndValues alternates property name and value, so its length must be even or
     * namesAndValues[i + 1] runs past the end. For example, save("gl_voucher", "billno", "V1",
     * "org", 7L) sets billno to V1 and org to 7, then saves the object. The returned object lets
     * callers read the primary key that the save gave it.
     */
    public static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Each name must be a String or this cast throws ClassCastException.
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Builds an object that holds only its id and is never saved, for use as the value of a
     * reference field.
     */
    public static DynamicObject ref(String entity, long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    /**
     * Parses in the default time zone. Text that does not parse is rethrown unchecked, with the
     * text as the message.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** A month of period type 1, not an adjustment period. */
    public static void period(long id, String name, String begin, String end) {
        // The period type is a reference to bd_periodtype id 1.
        save("bd_period", "id", id, "name", name, "periodtype", ref("bd_periodtype", 1L), "isadjustperiod", false,
                "begindate", date(begin), "enddate", date(end));
    }

    /** The checking bill setting (fcm_checkingbill) of the AR bills, by their date and org: its id. */
    public static Object checkingBill() {
        // Declares bizdate on the AR bill type, because the saved setting names bizdate as the
        // period property of those bills.
        EntityMetadataCache.getDataEntityType("ar_finarbill").addProperty(new DynamicProperty("bizdate", Date.class));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bill.set("number", "ar_finarbill");
        bill.set("name", new LocaleString("财务应收单"));
        // Returns the key that the save assigned, which plugins later receive as their bizobj
        // parameter.
        return save("fcm_checkingbill", "checkingbill", bill, "periodpropvalue", "bizdate", "orgpropvalue", "org").getPkValue();
    }

    /**
     * Numbers the item "CI" plus its id. Method "2" is the value that every plugin-based item in
     * these tests keeps, while a condition-based item is switched to "1". The error suggest type
     * makes a failure count against final approval.
     */
    public static CheckItemDetail item(long id, String name, String pluginClass, boolean preset) {
        CheckItemDetail item = new CheckItemDetail();
        item.setId(id);
        item.setNumber("CI" + id);
        item.setName(name);
        item.setMethod("2");
        item.setPluginQualifiedName(pluginClass);
        item.setIsSysPreset(preset);
        item.setSuggestType(CheckItemDetail.SUGGEST_TYPE_ERR);
        return item;
    }

    public static void checkItems(CheckItemDetail... items) {
        // Copies the varargs into a new list, so later writes to the caller's array do not change
        // what the service returns.
        DispatchServiceHelper.registerService("fi", "fcm", "CheckItemMService", new CheckItemMService(new ArrayList<>(Arrays.asList(items))));
    }
}
