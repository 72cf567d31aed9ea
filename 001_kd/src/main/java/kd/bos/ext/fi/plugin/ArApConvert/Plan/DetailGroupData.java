/*
 * Mutable holder for one group of bill detail rows that share the same split dimension values: the
 * row indexes, the dimension key-to-value map in insertion order, and the group's price-tax totals
 * in original and local currency. PlanRowData points at a group to describe one instalment, and
 * groups may share one dimension map when set through the map overload.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按拆分维度分组后的明细：组内明细行号、维度值（引用类型取其id）、价税合计及本位币
 */
public class DetailGroupData {
    /**
     * Numeric id of the dimension combination; PlanRowData.convertDetailSplitDimension maps each
     * row index in detailEntryIndexs to it.
     */
    private int splitDimensionId;
    /**
     * Null until set, and must be set before convertDetailSplitDimension runs over this group,
     * which iterates it directly.
     */
    private List<Integer> detailEntryIndexs;
    private Map<String, Object> dimensionMap = new LinkedHashMap<>(8);
    /**
     * Both totals start at zero rather than null.
     */
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    public int getSplitDimensionId() {
        return splitDimensionId;
    }

    public void setSplitDimensionId(int splitDimensionId) {
        this.splitDimensionId = splitDimensionId;
    }

    public List<Integer> getDetailEntryIndexs() {
        return detailEntryIndexs;
    }

    public void setDetailEntryIndexs(List<Integer> detailEntryIndexs) {
        this.detailEntryIndexs = detailEntryIndexs;
    }

    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    /** 复制维度值（调用方会清空并复用传入的列表） */
    public void setDimensionMap(List<DimensionValue> dimensionValues) {
        // Builds a new map so later clearing of the caller's list does not change this group; a
        // repeated key keeps its last value at the first key's position.
        Map<String, Object> map = new LinkedHashMap<>(dimensionValues.size());
        for (DimensionValue dimensionValue : dimensionValues) {
            map.put(dimensionValue.getDimensionKey(), dimensionValue.getDimensionValue());
        }
        this.dimensionMap = map;
    }

    /** 拆分出的各期共用原分组的维度值 */
    public void setDimensionMap(Map<String, Object> dimensionMap) {
        // Stores the given map itself, not a copy, so groups set this way see each other's changes
        // to it.
        this.dimensionMap = dimensionMap;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }
}
