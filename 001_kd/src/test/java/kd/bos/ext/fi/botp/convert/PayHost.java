/*
 * Shared fixture and event driver for the cash convert-plugin tests. reset rebuilds ConvertHost's
 * data and adds a country, a bank in it and an online account opened by the org, and keeps them in
 * static fields. target builds an unsaved bill with that org and a currency. convert then plays
 * the engine's steps on a plug-in: context, variable init, and after-convert over the given
 * targets. reset has to run before target or convert, because the fields stay null until then.
 */
package kd.bos.ext.fi.botp.convert;

import java.util.ArrayList;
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
import kd.bos.ext.fi.plugin.ArApConvert.ConvertHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The BOTP engine of the cash tests: ConvertHost's org (CNY books, a USD rate of 7) with a bank account online; the events. */
final class PayHost {

    /**
     * Static and replaced by every reset; tests compare the bills' filled values with these
     * objects.
     */
    static DynamicObject org;
    static DynamicObject cny;
    static DynamicObject usd;
    static DynamicObject china;
    static DynamicObject bank;
    static DynamicObject onlineAccount;

    private PayHost() {
    }

    static void reset() {
        // Has to come first, because the next lines copy ConvertHost's new objects and save into
        // its freshly reset store.
        ConvertHost.reset();
        org = ConvertHost.org;
        cny = ConvertHost.cny;
        usd = ConvertHost.usd;
        china = ConvertHost.save("bd_country", "number", "CN");
        bank = ConvertHost.save("bd_finorginfo", "name", "Bank of the org", "country", china);
        // isopenbank true makes it the online account; the agent-pay test expects the channel
        // "onlinebank" for a bill paid from it.
        onlineAccount = ConvertHost.save("bd_accountbanks", "bankaccountnumber", "6217-0001", "bank", bank, "openorg", org,
                "isopenbank", true);
    }

    static DynamicObject target(String entity, DynamicObject currency, Object... values) {
        // Org and currency are set before the caller's pairs, so pairs naming "org" or "currency"
        // override them; a null currency is allowed, as the payment test does for a bank account.
        return ConvertHost.values(ConvertHost.values(BusinessDataServiceHelper.newDynamicObject(entity), "org", org, "currency", currency), values);
    }

    /** The engine's events on the plug-in with the targets it built from the sources. */
    static void convert(AbstractConvertPlugIn plugin, String source, String target, DynamicObject... targets) {
        // An empty rule and a default option are enough context for the plug-ins under test.
        plugin.setContext(new BillEntityType(source), new BillEntityType(target), new ConvertRuleElement(), OperateOption.create());
        // Called before afterConvert, in the engine's order.
        plugin.initVariable(new InitVariableEventArgs());
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (int i = 0; i < targets.length; i++) {
            // Each target is wrapped with its position in targets and 0.
            entities.add(new ExtendedDataEntity(targets[i], i, 0));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        // Keyed by the target entity name, under which the plug-in looks up the bills it
        // converted.
        set.AddExtendedDataEntities(target, entities);
        plugin.afterConvert(new AfterConvertEventArgs(set));
    }
}
