/*
 * Fills empty account and bank fields on a bill header or its entry rows with the bank details of
 * the auxiliary item (user, customer or supplier) that the record references. The batch method
 * makes a first pass over the beans to group item ids by item-type string. It then loads details
 * once per type through the two lookup methods, and a second pass writes them back. Users get
 * details from er_payeer payee records, while customers and suppliers get them from the entry_bank
 * entries of their base data, with default entries preferred. The single-object overload does the
 * same for one entity and queries on each call.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 辅助项转换辅助类
 */
public class AsstactConvertHelper {
    /**
     * Entity name of the payee records used as the bank source for users, both in the batch lookup
     * and in the single-user query.
     */
    private static final String ER_PAYEER = "er_payeer";

    /**
     * 基础资料辅助项类型标识
     */
    private static final String USER = "bos_user";// 人员
    private static final String CUSTOMER = "bd_customer";// 客户
    private static final String SUPPLIER = "bd_supplier";// 供应商

    /**
     *  填充账号银行
     * 
     * @param beans
     * @param entryProp
     * @param asstacttypeProp
     * @param asstactProp
     * @param accountProp
     * @param bebankProp
     */
    public static void setAccountBankField(ExtendedDataEntity[] beans, String entryProp, String asstacttypeProp,
                                           String asstactProp, String accountProp, String bebankProp) {
        // 辅助项类型: [辅助项ID]
        Map<String, Set<Long>> asstactMap = new HashMap<>(2);
        // Path to the referenced item's id; both passes read it with getLong and use it as the key
        // into the loaded details.
        String asatctIdProp = asstactProp + ".id";
        for (ExtendedDataEntity bean : beans) {
            DynamicObject billObj = bean.getDataEntity();
            // An empty entryProp means the fields sit on the header itself; otherwise each row of
            // that entry collection is handled separately.
            if (ObjectUtils.isEmpty(entryProp)) {
                // A record is collected when either the account or the bank is empty, and records
                // with both filled are skipped; the type string read from asstacttypeProp chooses
                // the id group.
                if (ObjectUtils.isEmpty(billObj.get(accountProp)) || ObjectUtils.isEmpty(billObj.get(bebankProp))) {
                    Set<Long> asstactIds = asstactMap.computeIfAbsent(billObj.getString(asstacttypeProp),
                            v -> new HashSet<>(16));
                    asstactIds.add(billObj.getLong(asatctIdProp));
                }
            } else {
                DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryProp);
                for (DynamicObject row : rows) {
                    if (ObjectUtils.isEmpty(row.get(accountProp)) || ObjectUtils.isEmpty(row.get(bebankProp))) {
                        Set<Long> asstactIds = asstactMap.computeIfAbsent(row.getString(asstacttypeProp),
                                v -> new HashSet<>(16));
                        asstactIds.add(row.getLong(asatctIdProp));
                    }
                }
            }
        }
        // Nothing needs filling, so no lookup queries are run.
        if (ObjectUtils.isEmpty(asstactMap)) {
            return;
        }
        // 辅助项ID: [账户银行信息]
        Map<Long, Map<String, Object>> accbebankMapByAsstactId = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> asstactEntry : asstactMap.entrySet()) {
            // Types other than user, customer and supplier get no details, so their records are
            // left unchanged in the second pass.
            switch (asstactEntry.getKey()) {
                case USER:
                    // 人员取收款人信息
                    accbebankMapByAsstactId.putAll(getErPayeerAccbebankMap(asstactEntry.getValue()));
                    break;
                case CUSTOMER:
                case SUPPLIER:
                    accbebankMapByAsstactId.putAll(getCusOrSupAccbebankMap(asstactEntry.getKey(),
                            asstactEntry.getValue()));
                    break;
                default:
                    break;
            }
        }
        // The second pass repeats the same emptiness test, so it selects the same records that the
        // first pass collected ids for.
        for (ExtendedDataEntity bean : beans) {
            DynamicObject billObj = bean.getDataEntity();
            if (ObjectUtils.isEmpty(entryProp)) {
                if (ObjectUtils.isEmpty(billObj.get(accountProp)) || ObjectUtils.isEmpty(billObj.get(bebankProp))) {
                    Map<String, Object> accountBankInfo = accbebankMapByAsstactId.get(billObj.getLong(asatctIdProp));
                    // A write happens only when the details have an account or a bank; both fields
                    // are then overwritten, so a bank can be set to null when only an account was
                    // found.
                    if (!ObjectUtils.isEmpty(accountBankInfo) && (!ObjectUtils.isEmpty(accountBankInfo.get("accountStr"))
                            || accountBankInfo.get("bebank") != null)) {
                        billObj.set(accountProp, accountBankInfo.get("accountStr"));
                        billObj.set(bebankProp, accountBankInfo.get("bebank"));
                    }
                }
            } else {
                DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryProp);
                for (DynamicObject row : rows) {
                    if (ObjectUtils.isEmpty(row.get(accountProp)) || ObjectUtils.isEmpty(row.get(bebankProp))) {
                        Map<String, Object> accountBankInfo = accbebankMapByAsstactId.get(row.getLong(asatctIdProp));
                        if (!ObjectUtils.isEmpty(accountBankInfo) && (!ObjectUtils.isEmpty(accountBankInfo.get("accountStr"))
                                || accountBankInfo.get("bebank") != null)) {
                            row.set(accountProp, accountBankInfo.get("accountStr"));
                            row.set(bebankProp, accountBankInfo.get("bebank"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取报销人的账户银行信息
     * 
     * @param userIds 员工ID
     * @return 员工ID: [账户银行信息]，accountStr:账号，bebank:银行，bebankId:银行ID，bebankName:银行名称。
     */
    public static Map<Long, Map<String, Object>> getErPayeerAccbebankMap(Set<Long> userIds) {
        // A null or empty id set returns an empty map without querying.
        if (ObjectUtils.isEmpty(userIds)) {
            return new HashMap<>(2);
        }
        Map<Long, Map<String, Object>> accbebankMapByUserId = new HashMap<>(userIds.size());
        // Only payee records for the given users that have status C and are enabled are loaded.
        QFilter filter = new QFilter("payer", "in", userIds);
        filter = filter.and("status", "=", "C");
        filter = filter.and("enable", "=", true);
        Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache(ER_PAYEER,
                "id,payer,payerbank,payeraccount,isdefault", new QFilter[]{filter});
        for (DynamicObject payeer : payeerMap.values()) {
            Long userId = payeer.getLong("payer.id");
            Map<String, Object> map = accbebankMapByUserId.get(userId);
            // Per user, the first record seen is kept unless a later one is marked default, which
            // replaces it; for records A (not default), B (default), C (not default) in iteration
            // order, A is stored, B replaces it, and C is ignored.
            if (ObjectUtils.isEmpty(map) || payeer.getBoolean("isdefault")) {
                map = new HashMap<>(4);
                map.put("accountStr", payeer.getString("payeraccount"));
                map.put("bebank", payeer.getDynamicObject("payerbank"));
                map.put("bebankId", payeer.getLong("payerbank.id"));
                map.put("bebankName", payeer.getString("payerbank.name"));
                accbebankMapByUserId.put(userId, map);
            }
        }
        return accbebankMapByUserId;
    }

    /**
     * 获取客户供应商的账户银行信息
     * 
     * @param asstactType 基础资料类型
     * @param asstactIds 客户供应商ID
     * @return 客户供应商ID: [账户银行信息]，accountStr:账号，bebank:银行，bebankId:银行ID，bebankName:银行名称，
     *         settlementtypeid：结算方式，tx_register_no：企业税号， bizpartner_address：企业地址，bizpartner_phone：企业电话。
     */
    public static Map<Long, Map<String, Object>> getCusOrSupAccbebankMap(String asstactType, Set<Long> asstactIds) {
        if (ObjectUtils.isEmpty(asstactIds)) {
            return new HashMap<>(2);
        }
        Map<Long, Map<String, Object>> accbebankMapByAsstactId = new HashMap<>(asstactIds.size());
        // The entity queried is the caller's type string, so the same code serves both customers
        // and suppliers.
        Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(asstactType,
                "id,settlementtypeid,tx_register_no,bizpartner_address,bizpartner_phone,"
                        + "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank",
                new QFilter[]{new QFilter("id", "in", asstactIds)});
        for (DynamicObject asstact : asstactMap.values()) {
            // The map starts empty for each item, so the first bank entry always fills it, and
            // every later entry marked default overwrites it, leaving the last default entry in
            // place.
            Map<String, Object> map = new HashMap<>(4);
            DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
            for (DynamicObject bankInfo : bankColls) {
                if (ObjectUtils.isEmpty(map) || bankInfo.getBoolean("isdefault_bank")) {
                    map.put("accountStr", bankInfo.getString("bankaccount"));
                    map.put("bebank", bankInfo.getDynamicObject("bank"));
                    map.put("bebankId", bankInfo.getLong("bank.id"));
                    map.put("bebankName", bankInfo.getString("bank.name"));
                }
            }
            // These four keys are added even when the item has no bank entries; the map then lacks
            // accountStr and bebank, and the batch writer makes no change.
            map.put("settlementtypeid", asstact.getDynamicObject("settlementtypeid"));
            map.put("tx_register_no", asstact.getString("tx_register_no"));
            // The address is stored as its zh_CN value of the localized field.
            map.put("bizpartner_address", asstact.getLocaleString("bizpartner_address").getLocaleValue_zh_CN());
            map.put("bizpartner_phone", asstact.getString("bizpartner_phone"));
            // Results are keyed by the item's id, which matches the id the batch method reads from
            // each record.
            accbebankMapByAsstactId.put(asstact.getLong("id"), map);
        }
        return accbebankMapByAsstactId;
    }

    /**
     * 辅助项有值时设置行上账号银行字段
     * 
     * @param asstact
     * @param entity
     * @param accountProp
     * @param bebankProp
     */
    public static void setAccountBankField(DynamicObject asstact, DynamicObject entity, String accountProp, String bebankProp) {
        // Returns early only when both fields are non-null; unlike the batch method, this is a
        // null test, so an empty-string account counts as filled here.
        if (entity.get(accountProp) != null && entity.get(bebankProp) != null) {
            return;
        }
        // A null item leaves the entity unchanged.
        if (asstact != null) {
            Map<String, Object> accountBankInfo = getAccountBankInfo(asstact);
            // Same write rule as the batch method: either an account or a bank must be present,
            // and then both fields are set.
            if (!ObjectUtils.isEmpty(accountBankInfo.get("accountStr")) || accountBankInfo.get("bebank") != null) {
                // 账户
                entity.set(accountProp, accountBankInfo.get("accountStr"));
                // 银行
                entity.set(bebankProp, accountBankInfo.get("bebank"));
            }
        }
    }

    /**
     * 获得账户信息
     */
    private static Map<String, Object> getAccountBankInfo(DynamicObject asstact) {
        // These defaults are returned for unmatched types or missing data, giving an empty account
        // and a null bank that fail the caller's write check.
        String accountStr = "";
        DynamicObject bebank = null;
        // 辅助项类型
        String asstactType = asstact.getDataEntityType().getName();
        if (USER.equals(asstactType)) {
            // 人员
            DynamicObject erPayeeInfo = getErPayeeInfo(asstact.getLong("id"));
            if (erPayeeInfo != null) {
                bebank = erPayeeInfo.getDynamicObject("payerbank");
                accountStr = erPayeeInfo.getString("payeraccount");
            }
        } else if (CUSTOMER.equals(asstactType) || SUPPLIER.equals(asstactType)) {
            // 客户或者供应商取基础资料分录的默认银行账号信息
            asstact = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), asstactType);
            DynamicObjectCollection bankInfoCollection = asstact.getDynamicObjectCollection("entry_bank");
            DynamicObject bankInfo = null;
            // The first bank entry is the fallback; the loop then takes the first entry marked
            // default and stops, so here the earliest default wins, unlike the batch lookup, where
            // the last one wins.
            if (bankInfoCollection.size() > 0) {
                bankInfo = bankInfoCollection.get(0);
            }
            for (int i = 0; i < bankInfoCollection.size(); i++) {
                DynamicObject bank = bankInfoCollection.get(i);
                if (bank.getBoolean("isdefault_bank")) {
                    bankInfo = bank;
                    break;
                }
            }
            if (bankInfo != null) {
                accountStr = bankInfo.getString("bankaccount");
                bebank = bankInfo.getDynamicObject("bank");
                if (!ObjectUtils.isEmpty(bebank)) {
                }
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("accountStr", accountStr);
        map.put("bebank", bebank);
        return map;
    }

    /**
     * 收款人信息表
     * 
     * @param userId
     * @return
     */
    private static DynamicObject getErPayeeInfo(long userId) {
        DynamicObject dynamicObject = null;
        // Filters by user and status C only; there is no enable condition, unlike the batch payee
        // lookup.
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", 'C'));
        QFilter[] qFilters = new QFilter[]{uFilter};
        // 收款银行，账号字段
        String selectFields = "id,payerbank,payeraccount";
        // Sorting default records first and limiting the load to one result returns a default
        // payee record when one exists, otherwise any matching record.
        String orderBys = "isdefault desc";// 默认账户优先取
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load(ER_PAYEER, selectFields, qFilters, orderBys, 1);
        // Returns null when no payee record matches, which leaves the account and bank defaults in
        // place.
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }
        return dynamicObject;
    }
}
