package kd.bos.ext.scmc.creditcontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The credit control cloud's CreditService as the tests' host runs it: a limit and a balance by customer. */
public class CreditServiceHost {

    /**
     * A customer with no limit is checked against zero, so any positive amount fails; queryBalance
     * returns null for its limit.
     */
    public final Map<Long, BigDecimal> limits = new HashMap<>();

    public final Map<Long, BigDecimal> balances = new HashMap<>();

    /**
     * Null unless a test sets it; setting a name makes CheckCreditOpAction add the extension
     * validator instead of the standard one.
     */
    public String extCheckHandlerName;

    /**
     * Copied into every result's messageType; "warning" makes CheckCreditValidator report a
     * Warning instead of an Error.
     */
    public String overLimitType = "error";

    public static CreditServiceHost register() {
        DispatchServiceHelper.reset();
        DataStore.clear();
        CreditServiceHost host = new CreditServiceHost();
        DispatchServiceHelper.registerService("scmc", "ccm", "CreditService", host);
        return host;
    }

    public static DynamicObject bill(String billno, long customer, String amount) {
        DynamicObject bill = new DynamicObject(new BillEntityType("sm_salorder"));
        // The id is the billno's hashCode widened to long, so tests predict ids as (long)
        // "SO-1".hashCode(); two billnos with the same hash would share an id.
        bill.set("id", (long) billno.hashCode());
        bill.set("billno", billno);
        bill.set("customer", customer);
        bill.set("amount", new BigDecimal(amount));
        return bill;
    }

    public Set<String> getCreditEntityConfigField(String entityKey) {
        // Ignores entityKey and returns the same two fields in insertion order, which
        // CheckCreditOpActionTest expects as "[customer, amount]".
        return new LinkedHashSet<>(Arrays.asList("customer", "amount"));
    }

    public String getExtCheckHandlerName() {
        return extCheckHandlerName;
    }

    /**
     * For each bill, after = stored balance (0 if none) + amount, and success means after ≤ limit
     * (0 if none). Example: limit 1000 and balance 600 give SO-1 with 300 a total of 900, which
     * passes, and SO-2 with 500 a total of 1100, which fails. Bills in one array do not see each
     * other's amounts, and every result carries the message even on success.
     */
    public List<Map<String, Object>> check(DynamicObject[] bills, String operateKey) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (DynamicObject bill : bills) {
            long customer = bill.getLong("customer");
            BigDecimal after = balances.getOrDefault(customer, BigDecimal.ZERO).add(bill.getBigDecimal("amount"));
            Map<String, Object> result = new HashMap<>();
            result.put("billno", bill.getString("billno"));
            result.put("success", after.compareTo(limits.getOrDefault(customer, BigDecimal.ZERO)) <= 0);
            result.put("messageType", overLimitType);
            result.put("message", "客户" + customer + "超出信用额度");
            results.add(result);
        }
        return results;
    }

    public Map<String, List> updateAndReturnLock(DynamicObject[] bills, String operateKey) {
        // All bills are checked before any balance changes, and results.get(i) matches bills[i].
        // With limit 1000 and no balance, 300 and 500 each pass against 0, and the balance ends at
        // 800.
        List<Map<String, Object>> results = check(bills, operateKey);
        for (int i = 0; i < bills.length; i++) {
            if ((Boolean) results.get(i).get("success")) {
                balances.merge(bills[i].getLong("customer"), bills[i].getBigDecimal("amount"), BigDecimal::add);
            }
        }
        Map<String, List> answer = new HashMap<>();
        answer.put("checkResults", results);
        return answer;
    }

    /**
     * Does nothing; tests read the arguments from the dispatcher's recorded call.
     */
    public void rollbackCreditJournal(List<Long> billIds, String operateKey) {
    }

    public List<Object> queryBalance(DynamicObject bill) {
        long customer = bill.getLong("customer");
        // Returns customer, the limit (null if unset) and the balance (0 if unset).
        return Arrays.asList(customer, limits.get(customer), balances.getOrDefault(customer, BigDecimal.ZERO));
    }
}
