/*
 * Batch lookups used when converting receivable and payable bills: one collects the deductible
 * rates of farm-product materials on bill entries, the other keeps only trading partners linked to
 * an internal company. Both gather ids first and issue a single cached base-data load rather than
 * one query per row.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应收应付转换公共帮助类
 */
public class ArApConvertHelper {

    /**
     * 批量取单据明细(entry)物料中农产品的抵扣率
     *
     * @param entities 转换目标单
     * @return 物料id --> 抵扣率
     */
    public Map<Long, BigDecimal> getBatchFarmMaterial(ExtendedDataEntity[] entities) {
        // The set drops materials repeated across rows and entities; id 0 means the row has no
        // material and is skipped.
        Set<Long> materialIds = new HashSet<>(8);
        for (ExtendedDataEntity entity : entities) {
            for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection("entry")) {
                long materialId = row.getLong("e_material.id");
                if (materialId != 0L) {
                    materialIds.add(materialId);
                }
            }
        }
        Map<Long, BigDecimal> farmRate = new HashMap<>(8);
        // No materials means no query; the empty mutable map is returned.
        if (materialIds.isEmpty()) {
            return farmRate;
        }
        Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material",
                "id,farmproducts,deductiblerate", new QFilter[]{new QFilter("id", "in", materialIds)});
        for (DynamicObject material : materials.values()) {
            // Only materials flagged as farm products enter the map, so a missing key means the
            // material is not a farm product or was not found.
            if (material.getBoolean("farmproducts")) {
                farmRate.put(material.getLong("id"), material.getBigDecimal("deductiblerate"));
            }
        }
        return farmRate;
    }

    /**
     * 往来单位中的内部往来单位（设置了内部业务单元）
     *
     * @param asstactType 往来类型：bd_supplier、bd_customer，其余类型没有内部往来单位
     * @param asstactIds  往来单位id
     * @return 内部往来单位id
     */
    public static List<Object> getBizPartnerIds(String asstactType, List<Object> asstactIds) {
        List<Object> bizPartnerIds = new ArrayList<>(8);
        // Any other partner type returns an empty list without querying.
        if (!"bd_supplier".equals(asstactType) && !"bd_customer".equals(asstactType)) {
            return bizPartnerIds;
        }
        Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache(asstactType, "internal_company",
                new QFilter[]{new QFilter("id", "in", asstactIds)});
        for (DynamicObject asstact : asstacts.values()) {
            // Partners whose internal_company reference is null are left out; the ids added are
            // primary key values.
            if (asstact.getDynamicObject("internal_company") != null) {
                bizPartnerIds.add(asstact.getPkValue());
            }
        }
        return bizPartnerIds;
    }
}
