/*
 * Builds readable risk notices from "fcs_errordata" records, and looks up single error and
 * risk-configuration records. Both message methods query error rows for a set of bill ids and one
 * control model, group the rows by billid, and pass each group to dealStringBuilderInfo, which
 * writes the bill number and its distinct type names. getWarnMessageInfo joins every bill into one
 * newline-separated text or returns null. getErrorMessageInfo instead returns one message per bill
 * id. The two single lookups work alone: one finds an error record for a bill, the other finds the
 * enabled risk configuration for an entity.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 高风险通知信息工具类
 */
public class RiskTradeWarnHelper {

    /**
     * 传入单据id，获取大数据中告警信息内容
     */
    public static String getWarnMessageInfo(Set<Long> billIds) {
        // Only rows whose sub-entry control model is "warn" are taken, so bills that only carry
        // other models add nothing to the text.
        DynamicObjectCollection bills = getErrorBill(billIds, "warn");
        if (EmptyUtil.isNoEmpty(bills)) {
            StringBuilder sb = new StringBuilder();
            // groupingBy gives no ordering promise, so bills appear in map iteration order, not
            // query order.
            Map<Long, List<DynamicObject>> group = bills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));
            for (Map.Entry<Long, List<DynamicObject>> bill : group.entrySet()) {
                dealStringBuilderInfo(sb, bill.getValue());
                sb.append(ResManager.loadKDString("，请查看大数据分析详情。", "RiskTradeWarnHelper_3", "bos-ext-tmc"));
                sb.append("\n");
            }
            return sb.toString();
        }
        // Null rather than an empty string signals that no bill has a warning.
        return null;
    }

    /**
     * 根据单据id找到单据关联的大数据对象
     */
    public static DynamicObject getErrorBill(Long billId) {
        QFilter qFilter = new QFilter("billid", QCP.equals, billId);
        return QueryServiceHelper.queryOne("fcs_errordata", "id", qFilter.toArray());
    }

    /**
     * 传入单据id和管控类型，查询大数据中对应的错误数据
     */
    private static DynamicObjectCollection getErrorBill(Set<Long> billIds, String ctrlType) {
        QFilter qFilter = new QFilter("billid", QCP.in, billIds);
        // The condition sits on a sub-entry field, so rows come back per matching entry; one bill
        // can yield several rows with repeated type names, hence the grouping and de-duplication.
        qFilter.and("entry.subentry.controlmodel", QCP.equals, ctrlType);
        return QueryServiceHelper.query("fcs_errordata", "billid,billno,entry.typename as typename,entry.subentry.controlmodel", qFilter.toArray());
    }

    /**
     * 拼接StringBuilder信息内容
     */
    private static void dealStringBuilderInfo(StringBuilder sb, List<DynamicObject> bills) {
        // Every row in the list shares one billid, and groupingBy never builds an empty list, so
        // the first row's bill number stands for the whole group.
        String billno = bills.get(0).getString("billno");
        sb.append(ResManager.loadKDString("单据编号【%s】疑似存在", "RiskTradeWarnHelper_0", "bos-ext-tmc", billno));
        // distinct keeps first-seen order. For example, rows typed A, B, A give [A, B], which is
        // written as "A、B"; the separator goes after every name except the last.
        List<String> typeNameList = bills.stream().map(s -> s.getString("typename")).distinct().collect(Collectors.toList());
        for (int i = 0; i < typeNameList.size(); i++) {
            String typeName = typeNameList.get(i);
            sb.append(typeName);
            if (i != typeNameList.size() - 1) {
                sb.append("、");
            }
        }
    }

    /**
     * 传入单据id，返回各单据的错误管控提示内容
     */
    public static Map<Long, String> getErrorMessageInfo(Set<Long> idSet) {
        Map<Long, String> returnMap = new HashMap<>();
        // Same grouping as the warning path, but only "errorcontrol" rows are used and each bill
        // gets its own message.
        DynamicObjectCollection bills = getErrorBill(idSet, "errorcontrol");
        if (EmptyUtil.isNoEmpty(bills)) {
            Map<Long, List<DynamicObject>> group = bills.stream().collect(
                    Collectors.groupingBy(s -> s.getLong("billid"),
                            Collectors.mapping(o -> o, Collectors.toList()))
            );
            for (Map.Entry<Long, List<DynamicObject>> bill : group.entrySet()) {
                StringBuilder sb = new StringBuilder();
                dealStringBuilderInfo(sb, bill.getValue());
                sb.append(ResManager.loadKDString("，禁止业务流转，请查看大数据分析详情。", "RiskTradeWarnHelper_1", "bos-ext-tmc"));
                // Bills without matching rows get no key, and the map is empty rather than null
                // when nothing matches.
                returnMap.put(bill.getKey(), sb.toString());
            }
        }
        return returnMap;
    }

    /**
     * 根据实体编号取到高风险分析配置单据
     */
    public static DynamicObject getRiskTradeWarnByEntityName(String entityName) {
        // Only a configuration that matches the entity number and has enable set to "1" is
        // returned, with just its warnop and riskscreening fields.
        QFilter qFilter = new QFilter("billentity.number", QCP.equals, entityName);
        qFilter.and("enable", QCP.equals, "1");
        return BusinessDataServiceHelper.loadSingleFromCache("fcs_risktrade_warn", "warnop,riskscreening", qFilter.toArray());
    }

}
