// Stand-in for the Kingdee platform's BaseDataServiceHelper: base data an org may use. The sharing strategies
// are the platform's; the stand-in lets an org use the base data it created.
package kd.bos.servicehelper.basedata;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The conversion of the material (or of all materials, material 0) from a unit to another, in bd_measureunitconv, or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter material = new QFilter("material", "=", materialId).or(new QFilter("material", "=", 0L))
                .or(new QFilter("material", "is null", null));
        List<DynamicObject> convs = DataStore.select("bd_measureunitconv", new QFilter[]{material,
                new QFilter("srcmuid", "=", srcUnitId), new QFilter("desmuid", "=", desUnitId)});
        return convs.isEmpty() ? null : convs.get(0);
    }

    /**
     * The rate of an exchange rate table (bd_exrate_tree rows) from a currency to another, in force on the date
     * (the latest effective date not after it): exchangeRate and quoteType (true: indirect); null when it has none.
     */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long destCurrencyId, Long exRateTableId, Date date) {
        DynamicObject found = null;
        for (DynamicObject rate : DataStore.select("bd_exrate_tree", new QFilter[]{new QFilter("exctable", "=", exRateTableId),
                new QFilter("orgcur", "=", srcCurrencyId), new QFilter("cur", "=", destCurrencyId)})) {
            Date effdate = rate.getDate("effdate");
            if ((effdate == null || date == null || !effdate.after(date))
                    && (found == null || found.getDate("effdate") == null || (effdate != null && effdate.after(found.getDate("effdate"))))) {
                found = rate;
            }
        }
        if (found == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("exchangeRate", found.getBigDecimal("excval"));
        map.put("quoteType", found.getBoolean("quotetype"));
        return map;
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        // entityNumber is ignored here, while the platform builds this filter from the entity's
        // sharing strategy.
        return new QFilter("createorg", "=", orgId);
    }
}
