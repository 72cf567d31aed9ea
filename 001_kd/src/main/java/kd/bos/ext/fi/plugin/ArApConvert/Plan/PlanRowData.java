/*
 * Describes one instalment of a detail group by holding the group, its share in percent and its
 * due date; the static helper flattens a list of these into a row-index to split-dimension map.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拆分出的一条还款计划：所属分组、占比(%)、到期日
 */
public class PlanRowData {
    /**
     * Share used for an unsplit group, meaning 100 percent.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private DetailGroupData groupData;
    private BigDecimal rate;
    private Date dueDate;

    /** 不按条件拆分：整组一期，占比100% */
    public PlanRowData(DetailGroupData groupData, Date dueDate) {
        this(groupData, HUNDRED, dueDate);
    }

    public PlanRowData(DetailGroupData groupData, BigDecimal rate, Date dueDate) {
        this.groupData = groupData;
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public DetailGroupData getGroupData() {
        return groupData;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    /** 明细行号 --> 拆分维度id */
    public static Map<Integer, Integer> convertDetailSplitDimension(List<PlanRowData> planRowDatas) {
        // Instalments of one group write the same index with the same id, so repeats are harmless;
        // if different groups list the same index, the last one processed wins.
        Map<Integer, Integer> result = new HashMap<>(8);
        for (PlanRowData planRowData : planRowDatas) {
            DetailGroupData groupData = planRowData.getGroupData();
            for (Integer index : groupData.getDetailEntryIndexs()) {
                result.put(index, groupData.getSplitDimensionId());
            }
        }
        return result;
    }
}
