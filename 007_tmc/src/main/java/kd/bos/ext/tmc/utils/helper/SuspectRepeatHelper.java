/*
 * Turns "fcs_suspectbill" records into text that reports suspected duplicate bills. getSuspectBill
 * runs the one query for every public method: it filters by bill ids and control types, and can
 * optionally restrict the result to unconfirmed records. Each public method groups the rows by
 * billid and writes one message per bill through dealStringBuilderInfo. getMessageInfo joins the
 * messages into a single text or returns null. The "control" and "landing" methods return maps
 * that hold each bill's message under its id, together with an "operateKey" entry that lists
 * landing operations.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.servicehelper.QueryServiceHelper;

public class SuspectRepeatHelper {

    /**
     * 根据单据列表和指定管控类型，返回未确认的疑似重复信息
     */
    public static String getMessageInfo(Set<Long> billid, List<String> ctrltypeList) {
        // The true flag drops records already confirmed, so only pending duplicates are reported.
        DynamicObjectCollection bills = getSuspectBill(billid, ctrltypeList, true);
        if (EmptyUtil.isNoEmpty(bills)) {
            StringBuilder sb = new StringBuilder();
            Map<Object, List<DynamicObject>> group = bills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));
            for (Map.Entry<Object, List<DynamicObject>> bill : group.entrySet()) {
                dealStringBuilderInfo(sb, bill.getValue());
                sb.append("\n");
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 根据单据id列表，获取疑似重复的详细信息
     */
    public static Map<Object, Object> getControlMessageInfo(Set<Long> idSet) {
        Map<Object, Object> returnMap = new HashMap<>(16);
        // Unlike the landing path, confirmed records are kept here, because the flag is false.
        DynamicObjectCollection suspectBills = getSuspectBill(idSet, Collections.singletonList("control"), false);
        // Grouping runs before the emptiness check; an empty result just gives an empty group map
        // and an empty return map.
        Map<Object, List<DynamicObject>> group = suspectBills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));
        if (EmptyUtil.isNoEmpty(suspectBills)) {
            for (Map.Entry<Object, List<DynamicObject>> suspectBill : group.entrySet()) {
                StringBuilder sb = new StringBuilder();
                dealStringBuilderInfo(sb, suspectBill.getValue());
                sb.append("\n");
                returnMap.put(suspectBill.getKey(), sb.toString());
                // The landing-op text of the first row is used after its first comma is removed;
                // for example ",save,submit" becomes ["save", "submit"]. The same "operateKey" key
                // is written on every pass, so the map holds one such list next to the billid
                // keys.
                List<String> collect = Arrays.stream(suspectBill.getValue().get(0).getString("suspectset.landingop").replaceFirst(",", "").split(",")).collect(Collectors.toList());
                returnMap.put("operateKey", collect);
            }
        }
        return returnMap;
    }

    /**
     * 根据单据id列表，获取落单疑似重复输出的文案结果集合
     * key为billid，值为文案详细信息
     */
    public static Map<Object, Object> getLandingMessageInfo(Set<Long> idSet) {
        Map<Object, Object> returnMap = new HashMap<>();
        // Only unconfirmed "landing" records are used. Each message adds a prefix and a suffix
        // that send the user to the confirmation list.
        DynamicObjectCollection suspectBills = getSuspectBill(idSet, Collections.singletonList("landing"), true);
        Map<Object, List<DynamicObject>> group = suspectBills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));

        if (EmptyUtil.isNoEmpty(suspectBills)) {
            for (Map.Entry<Object, List<DynamicObject>> suspectBill : group.entrySet()) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("没绑定插件时提示：", "SuspectRepeatHelper_4", "bos-ext-tmc"));
                dealStringBuilderInfo(sb, suspectBill.getValue());
                sb.append(ResManager.loadKDString("，请人工到【疑似重复确认】列表进行批量确认（或绑定表单插件进行确认）", "SuspectRepeatHelper_5", "bos-ext-tmc"));
                returnMap.put(suspectBill.getKey(), sb.toString());
                List<String> collect = Arrays.stream(suspectBill.getValue().get(0).getString("suspectset.landingop").replaceFirst(",", "").split(",")).collect(Collectors.toList());
                returnMap.put("operateKey", collect);
            }
        }
        return returnMap;
    }

    /**
     * 根据业务单据id和管控类型，查询疑似重复对象
     */
    private static DynamicObjectCollection getSuspectBill(Set<Long> billid, List<String> ctrltypeList, Boolean addConfirm) {
        QFilter qFilter = new QFilter("billid", QCP.in, billid);
        // addConfirm is unboxed here, so callers pass a non-null Boolean.
        if (addConfirm) {
            qFilter.and("confirm", QCP.equals, false);
        }
        qFilter.and("ctrltype", QCP.in, ctrltypeList);
        return QueryServiceHelper.query("fcs_suspectbill", "id,billid,billno,suspectentry,suspectentry.suspectbillentity.name,suspectentry.suspectbillno,suspectset,suspectset.landingop", qFilter.toArray());
    }

    /**
     * 处理StringBuilder内容
     */
    private static void dealStringBuilderInfo(StringBuilder sb, List<DynamicObject> bill) {
        // Every row in the group has the same billid, so the first row's bill number names the
        // bill.
        String billno = bill.get(0).getString("billno");
        sb.append(ResManager.loadKDString("存在疑似重复：", "SuspectRepeatHelper_3", "bos-ext-tmc"));
        sb.append("【");
        sb.append(billno);
        sb.append("】 ");
        sb.append(ResManager.loadKDString("与", "SuspectRepeatHelper_2", "bos-ext-tmc"));


        // 疑似单据实体可能重复，按实体名分组去重
        Map<String, List<DynamicObject>> suspectentrys = bill.stream().collect(Collectors.groupingBy(b -> b.getString("suspectentry.suspectbillentity.name")));
        // size counts down as groups are written, so the "，与" joiner is added after every group
        // except the last. For example, with two entities the first is followed by the joiner
        // (size goes from 2 to 1) and the second is not.
        int size = suspectentrys.size();
        for (Map.Entry<String, List<DynamicObject>> entry : suspectentrys.entrySet()) {
            String suspectBillEntityName = entry.getKey();
            sb.append(suspectBillEntityName);
            sb.append("（");
            // 疑似单号可能重复，取出单号后去重
            List<String> suspectBillnos = entry.getValue().stream().map(s -> s.getString("suspectentry.suspectbillno")).distinct().collect(Collectors.toList());
            for (int i = 0; i < suspectBillnos.size(); i++) {
                sb.append(suspectBillnos.get(i));
                if (i != suspectBillnos.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append("）");
            if (size > 1) {
                sb.append("，");
                sb.append(ResManager.loadKDString("与", "SuspectRepeatHelper_2", "bos-ext-tmc"));
                size--;
            }
        }

    }
}
