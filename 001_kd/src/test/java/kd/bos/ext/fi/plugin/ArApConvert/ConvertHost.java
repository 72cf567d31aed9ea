package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The BOTP engine of the tests: base data of one org (CNY books, a USD rate of 7), the targets a rule built, the events. */
public final class ConvertHost {

    /**
     * Every target takes this business date; the rate and the initialisations take effect before
     * it, so lookups on it find them.
     */
    static final Date BIZDATE = new GregorianCalendar(2026, 10, 20).getTime();

    /**
     * Replaced by every reset(), so a test must call reset() before using them.
     */
    public static DynamicObject org;
    public static DynamicObject cny;
    public static DynamicObject usd;

    private ConvertHost() {
    }

    /** Empties the store and sets up the org, its currencies, rate table and AR/AP/cash initialisation. */
    public static void reset() {
        // Clearing first keeps objects of an earlier test from matching this test's lookups.
        DataStore.clear();
        org = save("bos_org", "name", "Org A", "fisbankroll", false);
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        DynamicObject rateTable = save("bd_exratetable", "number", "ERT-01");
        // The tests expect 1 USD to turn into 7 CNY; the rate takes effect at the start of the
        // year, before BIZDATE.
        save("bd_exrate_tree", "exctable", rateTable.getPkValue(), "orgcur", usd.getPkValue(), "cur", cny.getPkValue(),
                "excval", new BigDecimal("7"), "quotetype", false, "effdate", new GregorianCalendar(2026, 0, 1).getTime());
        // The AP, AR and cash sides all book in CNY with this one rate table.
        for (String init : new String[]{"ap_init", "ar_init", "cas_init"}) {
            save(init, "org", org, "standardcurrency", cny, "exratetable", rateTable,
                    "startdate", new GregorianCalendar(2026, 0, 1).getTime(), "currentdate", BIZDATE);
        }
    }

    /** A stored object of the entity with the given values (name, value, ...). */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = values(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Values come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException and a
     * name that is not a String throws ClassCastException.
     */
    public static DynamicObject values(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            // A later pair overwrites an earlier one of the same name, which is how a test
            // replaces a default of target(), as with "org", null.
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** A target bill of the org as the rule's field maps filled it from a source bill, in the currency given. */
    static DynamicObject target(String entity, DynamicObject currency, Object... values) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // Defaults are set first so the caller's values win.
        values(bill, "org", org, "currency", currency, "bizdate", BIZDATE);
        return values(bill, values);
    }

    /** Adds an entry row with the given values. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        // The row is built from the entry's own item type and returned so a test can assert on
        // what the plug-in writes to it.
        DynamicObject row = new DynamicObject(bill.getDynamicObjectCollection(entry).getDynamicObjectType());
        bill.getDynamicObjectCollection(entry).add(values(row, values));
        return row;
    }

    /** Runs a conversion: the engine's events on the plug-in, in order, with the targets it built. */
    static BeforeBuildRowConditionEventArgs convert(AbstractConvertPlugIn plugin, BillEntityType source, String target,
                                                    ConvertRuleElement rule, OperateOption option, DynamicObject... targets) {
        // The events run in the engine's order: context, initVariable, beforeBuildRowCondition,
        // then afterConvert on all targets at once.
        plugin.setContext(source, new BillEntityType(target), rule, option);
        plugin.initVariable(new InitVariableEventArgs());
        BeforeBuildRowConditionEventArgs rowCondition = new BeforeBuildRowConditionEventArgs();
        plugin.beforeBuildRowCondition(rowCondition);
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (int i = 0; i < targets.length; i++) {
            // Each target gets its index in the batch as the second argument.
            entities.add(new ExtendedDataEntity(targets[i], i, 0));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(target, entities);
        plugin.afterConvert(new AfterConvertEventArgs(set));
        // Returned so a test can check the filters the plug-in added.
        return rowCondition;
    }

    static BeforeBuildRowConditionEventArgs convert(AbstractConvertPlugIn plugin, String source, String target,
                                                    DynamicObject... targets) {
        // Uses a default rule and a fresh option; auto-save and option variables need the full
        // overload.
        return convert(plugin, new BillEntityType(source), target, new ConvertRuleElement(), OperateOption.create(), targets);
    }

    /** Sets an AR or AP system parameter of the org. */
    static void param(boolean isAr, String key, Object value) {
        // Needs reset() first, since the org's id is read here.
        AppParam param = new AppParam(isAr ? SystemParameterHelper.AR_APPID : SystemParameterHelper.AP_APPID, org.getLong("id"));
        param.setViewType("10");
        SystemParamServiceHelper.setAppParameter(param, key, value);
    }

    /**
     * BigDecimal.equals compares scale as well as value, so "100.00" and "100" are not equal and
     * expected values are written with the scale the plug-in yields.
     */
    static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }
}
