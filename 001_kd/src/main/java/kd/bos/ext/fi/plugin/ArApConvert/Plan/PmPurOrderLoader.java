/*
 * Turns the pay-plan entries of purchase orders into ConditionInfo lists keyed by order id, for
 * the ids the caller passes in. It loads the orders with their pay date and rate fields, then
 * keeps an order only when its entry rates add up to exactly one hundred.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PmPurOrderLoader implements ICoreBillLoader {

    @Override
    public Map<Long, List<ConditionInfo>> load(Set<Long> coreBillIds){

        DynamicObject[] orderBills = BusinessDataServiceHelper.load("pm_purorderbill",
                "paydate,payrate",
                new QFilter[]{new QFilter("id", "in", coreBillIds)});

        BigDecimal hundred = new BigDecimal("100.00");

        Map<Long, List<ConditionInfo>> result = new HashMap<>(orderBills.length);

        for (DynamicObject orderBill : orderBills){
            DynamicObjectCollection planEntries = orderBill.getDynamicObjectCollection("purbillentry_pay");
            BigDecimal remainRate = BigDecimal.ZERO;

            for (DynamicObject planEntry : planEntries){
                remainRate = remainRate.add(planEntry.getBigDecimal("payrate"));
            }

            // compareTo ignores scale, so 100 and 100.00 both pass; an order with no entries sums
            // to zero and, like one totalling 99.5 or 120, gets no map key, so a missing key means
            // the order was not found or its plan was rejected.
            if (remainRate.compareTo(hundred) == 0){
                List<ConditionInfo> conditionInfos = new ArrayList<>(planEntries.size());

                // One ConditionInfo per entry, in the collection's order, pairing its rate with
                // its pay date.
                for (DynamicObject planEntry : planEntries){
                    BigDecimal rate = planEntry.getBigDecimal("payrate");
                    Date dueDate = planEntry.getDate("paydate");

                    ConditionInfo info = new ConditionInfo(rate, dueDate);

                    conditionInfos.add(info);
                }

                result.put(orderBill.getLong("id"), conditionInfos);
            }
        }

        return result;
    }
}
