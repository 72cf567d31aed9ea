package kd.bos.ext.fi.botp.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The BOTP engine of the cash tests: an org with CNY books, a USD rate of 7, a bank account online; the events. */
final class PayHost {

    static DynamicObject org;
    static DynamicObject cny;
    static DynamicObject usd;
    static DynamicObject china;
    static DynamicObject bank;
    static DynamicObject onlineAccount;

    private PayHost() {
    }

    static void reset() {
        DataStore.clear();
        org = save("bos_org", "name", "Org A");
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        DynamicObject rateTable = save("bd_exratetable", "number", "ERT-01");
        save("bd_exrate_tree", "exctable", rateTable.getPkValue(), "orgcur", usd.getPkValue(), "cur", cny.getPkValue(),
                "excval", new BigDecimal("7"), "quotetype", false, "effdate", new GregorianCalendar(2020, 0, 1).getTime());
        save("cas_init", "org", org, "standardcurrency", cny, "exratetable", rateTable);
        china = save("bd_country", "number", "CN");
        bank = save("bd_finorginfo", "name", "Bank of the org", "country", china);
        onlineAccount = save("bd_accountbanks", "bankaccountnumber", "6217-0001", "bank", bank, "openorg", org,
                "isopenbank", true);
    }

    static DynamicObject save(String entity, Object... values) {
        return save(values(BusinessDataServiceHelper.newDynamicObject(entity), values));
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject values(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    static DynamicObject target(String entity, DynamicObject currency, Object... values) {
        return values(values(BusinessDataServiceHelper.newDynamicObject(entity), "org", org, "currency", currency), values);
    }

    static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        DynamicObject row = new DynamicObject(bill.getDynamicObjectCollection(entry).getDynamicObjectType());
        bill.getDynamicObjectCollection(entry).add(values(row, values));
        return row;
    }

    /** The engine's events on the plug-in with the targets it built from the sources. */
    static void convert(AbstractConvertPlugIn plugin, String source, String target, DynamicObject... targets) {
        plugin.setContext(new BillEntityType(source), new BillEntityType(target), new ConvertRuleElement(), OperateOption.create());
        plugin.initVariable(new InitVariableEventArgs());
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (int i = 0; i < targets.length; i++) {
            entities.add(new ExtendedDataEntity(targets[i], i, 0));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(target, entities);
        plugin.afterConvert(new AfterConvertEventArgs(set));
    }
}
