/*
 * Reads a bill's change information either from a status field on the bill itself or from the
 * change log entity named by the bill's change model, which defaults to plat_xbilllog.
 * getChangeStatus tries the configured bill field first and falls back to getChangeStatusByLog.
 * The remaining methods query log rows filtered by srcbillid, and getLogFields groups logged field
 * keys by entry key and row id. The three public wrappers differ only in whether a downstream bill
 * id is given and whether every version or just the newest is read.
 */
package kd.bos.ext.scmc.changemodel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 从变更日志中获取信息的辅助
 *
 */
public class ChangeLogHelper {

    /**
     * 统一的获取方式，优先从业务表字段中获取，实在没有，再从log日志上去拿
     */
    public static String getChangeStatus(String entityId, Object pkId) {
        // Blank input or an unknown entity type yields an empty string, while the log fallback
        // returns null when nothing is found, so "no status" can reach callers as either value.
        if (StringUtils.isBlank(entityId) || pkId == null) {
            return "";
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        if (entityType == null) {
            return "";
        }

        // 先从业务表字段中获取数据
        Map<String, String> fieldMapping = ChangeModelHelper.getCusParaMapping(entityId);
        QFilter q = new QFilter("id", "=", pkId);

        // The bill field is used only if the custom parameter mapping names one under changestatus
        // and the entity type actually has that property. The first row of the query by id is
        // returned, and an empty result falls through to the log.
        if (fieldMapping != null && fieldMapping.get("changestatus") != null) {
            String changeStatus = fieldMapping.get("changestatus");
            if (changeStatus != null && entityType.getProperty(changeStatus) != null) {
                // 有指定字段
                try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeModelHelper.class.getName(), entityId, changeStatus, new QFilter[] { q }, null);) {
                    if (ds != null) {
                        Row row = ds.next();
                        if (row != null) {
                            return row.getString(changeStatus);
                        }
                    }
                }
            }
        }
        return getChangeStatusByLog(entityId, pkId);
    }

    /**
     * 根据单据id 和日志 拿到对应的changestatus
     */
    public static String getChangeStatusByLog(String entityId, Object pkId) {
        if (entityId == null || pkId == null) {
            return null;
        }
        DynamicObject changeModel = ChangeModelHelper.getChangeModel(entityId);

        if (changeModel == null) {
            return null;
        }

        // The log entity defaults to plat_xbilllog unless the change model references another one,
        // whose primary key is then used as the entity number.
        String XBillLogEntity = "plat_xbilllog";
        if (changeModel.getDynamicObject("xbilllog") != null) {
            XBillLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
        }

        QFilter q1 = new QFilter("srcbillid", "=", pkId);

        // Only the row with the highest id for this source bill is read, which is the newest log
        // entry.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeModelHelper.class.getName(), XBillLogEntity, "srcbillversion,changestatus ", new QFilter[] { q1 }, "id desc", 1);) {

            if (ds != null && ds.hasNext()) {
                return ds.next().getString("changestatus");
            }
        }
        return null;
    }

    /**
     * Collects the distinct non-blank entry keys across all log rows of the source bill. The
     * result is never null and is empty when there is no change model or no log.
     */
    public static Set<String> getEntryKeyByLog(String entityId, Object pkId) {
        Set<String> entryKeys = new HashSet<>(8);
        if (entityId == null || pkId == null) {
            return entryKeys;
        }
        DynamicObject changeModel = ChangeModelHelper.getChangeModel(entityId);
        if (changeModel == null) {
            return entryKeys;
        }
        String xLogEntity = "plat_xbilllog";
        if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
            xLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
        }

        QFilter q1 = new QFilter("srcbillid", "=", pkId);

        try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeModelHelper.class.getName(), xLogEntity, "entryentity.entrykey entrykey", new QFilter[] { q1 }, null)) {
            if (ds == null || !ds.hasNext()) {
                return entryKeys;
            } else {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("entrykey"))) {
                        entryKeys.add(row.getString("entrykey"));
                    }
                }
            }
        }
        return entryKeys;
    }

    /**
     * 取本单最新变更日志
     */
    public static Map<String, Map<String, List<String>>> getLastestLogFields(Object srcId, String entityId) {
        return getLogFields(srcId, null, entityId, false);
    }

    /**
     * 取本单所有变更日志
     */
    public static Map<String, Map<String, List<String>>> getAllLogFields(Object srcId, String entityId) {
        return getLogFields(srcId, null, entityId, true);
    }

    /**
     * 取下游单据字段变更信息
     */
    public static Map<String, Map<String, List<String>>> getLogFields4XBill(Object srcbillid, Object xbillId, String entityId) {
        return getLogFields(srcbillid, xbillId, entityId, false);
    }

    /**
     * xbillid 可为空，为空时，表示本单
     * 
     * @return Map<entrykey,Map<rowid,List<fieldkey>>> 单据头的entrykey为HEAD, 无rowid的行为0
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Map<String, Map<String, List<String>>> getLogFields(Object srcbillid, Object xbillId, String entityId, boolean isAllVer) {
        // Builds a nested map from entry key to row id to field keys. A field that appears in
        // several log rows is listed once per row, because each row appends to the list.
        Map<String, Map<String, List<String>>> logFieldsMap = new HashMap<>(8);
        DynamicObject changeModel = ChangeModelHelper.getChangeModel(entityId);
        if (changeModel == null) {
            return logFieldsMap;
        }
        String xLogEntity = "plat_xbilllog";

        if (changeModel.getDynamicObject("xbilllog") != null) {
            xLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
        }
        QFilter q1 = new QFilter("srcbillid", "=", srcbillid);

        if (xbillId != null) {
            QFilter q2 = new QFilter("xbillid", "=", xbillId);
            q1.and(q2);
        }

        // For the newest version only, a first query takes srcbillversion from the highest-id log
        // row, and the main query is then narrowed to that version. For example, if the latest row
        // carries version 3, only rows of version 3 are grouped.
        if (!isAllVer) {
            // 只拿最后一版
            Integer version = 0;
            try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeModelHelper.class.getName(), xLogEntity, "srcbillversion ", new QFilter[] { q1 }, "id desc", 1)) {
                if (ds == null || !ds.hasNext()) {
                    return logFieldsMap;
                } else {
                    version = ds.next().getInteger("srcbillversion");
                }
            }

            QFilter q3 = null;
            // These two log entities are filtered with the version as text; all others use the
            // integer.
            if ("pm_xpurplanbilllog".equals(xLogEntity) || "pm_xpurapplybilllog".equals(xLogEntity)) {
                q3 = new QFilter("srcbillversion", "=", String.valueOf(version));
            } else {
                q3 = new QFilter("srcbillversion", "=", version);
            }

            q1.and(q3);
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet(ChangeModelHelper.class.getName(), xLogEntity, "entryentity.rowid rowid,entryentity.entrykey entrykey,entryentity.fieldkey fieldkey", new QFilter[] { q1 }, null)) {
            if (ds == null || !ds.hasNext()) {
                return logFieldsMap;
            } else {
                for (Row row : ds) {
                    // Empty entry keys and row ids are replaced before grouping, so
                    // computeIfAbsent never receives an empty key.
                    String entrykey = StringUtils.isEmpty(row.getString("entrykey")) ? "HEAD" : row.getString("entrykey");
                    Map<String, List<String>> entryMap = logFieldsMap.computeIfAbsent(entrykey, k -> new HashMap<>());
                    String rowid = StringUtils.isEmpty(row.getString("rowid")) ? "0" : row.getString("rowid");

                    List<String> fieldList = entryMap.computeIfAbsent(rowid, k -> {
                        return new ArrayList<String>();
                    });
                    fieldList.add(row.getString("fieldkey"));
                }

            }
        }
        return logFieldsMap;

    }

}
