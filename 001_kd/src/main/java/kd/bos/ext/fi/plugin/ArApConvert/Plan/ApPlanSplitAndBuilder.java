/*
 * Rebuilds a payable bill's plan entries from scratch. It first chooses which detail dimensions to
 * copy onto plan rows, based on the plan-settlement parameter, the material-split switch and the
 * split scheme. It then runs ApPlanSplitService to group detail rows into PlanRowData, clears
 * "planentity" and writes one plan row per result, carrying the group's amounts, due date, rate
 * and split dimension id. splitAndBuild works on the bill's whole "detailentry" collection and
 * writes each detail row's split dimension id back itself. splitAndBuildByPushAndSave takes an
 * explicit list of detail rows and returns the detail-to-dimension map for the caller to apply.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;

/**
 * 应付还款计划分录拆分、生成
 */
public class ApPlanSplitAndBuilder {

    /**
     * 还款计划分录拆分、生成
     *
     * @param finBill     财务单据
     * @param matchScheme 方案
     */
    public static void splitAndBuild(DynamicObject finBill, DynamicObject matchScheme) {
        // The entity name only feeds the flag telling isPlanSettle whether the bill is
        // "ar_finarbill"; for any other entity name that flag is false.
        String entityName = finBill.getDataEntityType().getName();
        // 是否是计划结算
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"),
                ("ar_finarbill".equals(entityName)));
        // 是否允许拆分到计划分录
        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();

        // 明细维度 -- 还款计划维度映射
        // { 明细维度field : 还款计划维度field }
        Map<String, String> dimensionMappings = new HashMap<>(8);
        // Both branches build the same mapping; the material-split switch is consulted only when
        // plan settlement is off, where a false switch leaves the mapping empty and drops the
        // scheme.
        if (!isPlanSettle) {
            // 非计划结算
            if (allowMaterialSplitPlanEntry) {
                // Core bill number and id become plan-row dimensions only when splitting by core
                // bill is enabled.
                if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                    dimensionMappings.put("corebillno", "plancorebillno");
                    dimensionMappings.put("corebillid", "plancorebillid");
                }
                // These entries are added after the core bill keys, so a scheme mapping with the
                // same detail key replaces them.
                if (matchScheme != null) {
                    // 拆分到计划分录的虚拟维度
                    dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                }
            } else {
                // 不允许拆分到计划分录时清空拆分方案
                finBill.set("splitscheme", null);
                // Nulling the local parameter makes the split service below run without a scheme,
                // matching the cleared "splitscheme" field; the mapping stays empty, so plan rows
                // get no dimension fields.
                matchScheme = null;
            }
        } else {
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensionMappings.put("corebillno", "plancorebillno");
                dimensionMappings.put("corebillid", "plancorebillid");
            }
            if (matchScheme != null) {
                // 拆分到计划分录的虚拟维度
                dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
            }
        }

        // The service reads the bill and scheme and yields one PlanRowData per plan row; the list
        // order becomes the plan seq order.
        ApPlanSplitService splitService = new ApPlanSplitService(finBill, matchScheme);
        List<PlanRowData> planRowDatas = splitService.execute();

        // 重写还款计划分录数据
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // Existing plan rows are discarded rather than merged, so edits made to them are lost; an
        // empty split result leaves the bill with no plan rows.
        planEntries.clear();

        // Read once and shared by every new plan row.
        DynamicObject settlementType = finBill.getDynamicObject("settlementtype");
        DynamicObjectType planEntryType = planEntries.getDynamicObjectType();
        // Example: three results produce plan rows with seq 1, 2 and 3.
        for (int i = 0; i < planRowDatas.size(); i++) {
            PlanRowData planRowData = planRowDatas.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            Map<String, Object> dimensionMap = groupData.getDimensionMap();
            DynamicObject planEntry = new DynamicObject(planEntryType);
            planEntry.set("seq", i + 1);
            for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                String detailKey = dimensionMapping.getKey();
                String planKey = dimensionMapping.getValue();
                // A detail key missing from the group's dimension map yields null, which is
                // written to the plan field as is.
                Object dimensionValue = dimensionMap.get(detailKey);
                planEntry.set(planKey, dimensionValue);
            }
            // 原币、未锁定金额、未结算金额均取原币价税合计
            BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
            // Setting the unlocked and unsettled amounts equal to the full amount means every new
            // row starts with nothing locked or settled.
            planEntry.set("planpricetax", priceTaxTotal);
            planEntry.set("unplanlockamt", priceTaxTotal);
            planEntry.set("unplansettleamt", priceTaxTotal);
            // 本位币、未结算本位币均取本位币价税合计
            BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            planEntry.set("planpricetaxloc", priceTaxTotalLocal);
            planEntry.set("unplansettlelocamt", priceTaxTotalLocal);
            // 到期日
            planEntry.set("planduedate", planRowData.getDueDate());
            // 结算方式
            planEntry.set("plansettletype", settlementType);
            // 冻结状态
            planEntry.set("e_freezestate", "unfreeze");
            // 占比
            planEntry.set("p_payrate", planRowData.getRate());
            // The same id is assigned to detail rows through convertDetailSplitDimension below,
            // linking each detail row to the plan rows built from its group.
            planEntry.set("p_splitdimensionid", groupData.getSplitDimensionId());
            planEntries.add(planEntry);
        }

        // 设置单据对应明细的拆分维度id
        Map<Integer, Integer> detailEntryToSplitDimensionId = PlanRowData.convertDetailSplitDimension(planRowDatas);
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("detailentry");
        int detailEntrySize = detailEntries.size();
        // The map is looked up by position i, autoboxed to Integer, so its keys must be zero-based
        // positions in "detailentry"; a position with no key gets a null id.
        for (int i = 0; i < detailEntrySize; i++) {
            DynamicObject detailEntry = detailEntries.get(i);
            detailEntry.set("e_splitdimensionid", detailEntryToSplitDimensionId.get(i));
        }
    }

    /**
     * 按给定明细拆分、生成还款计划分录
     *
     * @param finBill       财务单据
     * @param detailEntries 明细
     * @param matchScheme   方案
     * @return 明细行号 --> 拆分维度id
     */
    public static Map<Integer, Integer> splitAndBuildByPushAndSave(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject matchScheme) {
        // Runs the same parameter checks and dimension mapping as splitAndBuild; only the detail
        // source and the final step differ.
        String entityName = finBill.getDataEntityType().getName();
        // 是否是计划结算
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"),
                ("ar_finarbill".equals(entityName)));
        // 是否允许拆分到计划分录
        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();

        // 明细维度 -- 还款计划维度映射
        // { 明细维度field : 还款计划维度field }
        Map<String, String> dimensionMappings = new HashMap<>(8);
        if (!isPlanSettle) {
            // 非计划结算
            if (allowMaterialSplitPlanEntry) {
                if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                    dimensionMappings.put("corebillno", "plancorebillno");
                    dimensionMappings.put("corebillid", "plancorebillid");
                }
                if (matchScheme != null) {
                    // 拆分到计划分录的虚拟维度
                    dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                }
            } else {
                // 不允许拆分到计划分录时清空拆分方案
                finBill.set("splitscheme", null);
                matchScheme = null;
            }
        } else {
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensionMappings.put("corebillno", "plancorebillno");
                dimensionMappings.put("corebillid", "plancorebillid");
            }
            if (matchScheme != null) {
                // 拆分到计划分录的虚拟维度
                dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
            }
        }

        // This constructor splits only the given detail rows rather than the bill's whole detail
        // collection.
        ApPlanSplitService planSplitService = new ApPlanSplitService(finBill, detailEntries, matchScheme);
        List<PlanRowData> planRowDatas = planSplitService.execute();

        // 重写还款计划分录数据
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // All plan rows of the bill are replaced by rows built from the given detail rows alone.
        planEntries.clear();

        DynamicObject settlementType = finBill.getDynamicObject("settlementtype");
        DynamicObjectType planEntryType = planEntries.getDynamicObjectType();
        for (int i = 0; i < planRowDatas.size(); i++) {
            PlanRowData planRowData = planRowDatas.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            Map<String, Object> dimensionMap = groupData.getDimensionMap();
            DynamicObject planEntry = new DynamicObject(planEntryType);
            planEntry.set("seq", i + 1);
            for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                String detailKey = dimensionMapping.getKey();
                String planKey = dimensionMapping.getValue();
                Object dimensionValue = dimensionMap.get(detailKey);
                planEntry.set(planKey, dimensionValue);
            }
            // 原币、未锁定金额、未结算金额均取原币价税合计
            BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
            planEntry.set("planpricetax", priceTaxTotal);
            planEntry.set("unplanlockamt", priceTaxTotal);
            planEntry.set("unplansettleamt", priceTaxTotal);
            // 本位币、未结算本位币均取本位币价税合计
            BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            planEntry.set("planpricetaxloc", priceTaxTotalLocal);
            planEntry.set("unplansettlelocamt", priceTaxTotalLocal);
            // 到期日
            planEntry.set("planduedate", planRowData.getDueDate());
            // 结算方式
            planEntry.set("plansettletype", settlementType);
            // 冻结状态
            planEntry.set("e_freezestate", "unfreeze");
            // 占比
            planEntry.set("p_payrate", planRowData.getRate());
            planEntry.set("p_splitdimensionid", groupData.getSplitDimensionId());
            planEntries.add(planEntry);
        }

        // Detail rows are not updated here; the caller must write these split dimension ids onto
        // the rows it passed in.
        return PlanRowData.convertDetailSplitDimension(planRowDatas);
    }

}
