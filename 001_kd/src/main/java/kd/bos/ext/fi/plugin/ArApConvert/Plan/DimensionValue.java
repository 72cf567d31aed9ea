/*
 * Immutable pair of a detail field key and its value on one detail row;
 * DetailGroupData.setDimensionMap copies a list of these into its ordered map, one entry per key.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

/**
 * 拆分维度：明细字段标识与该明细行上的值
 */
public class DimensionValue {
    private String dimensionKey;
    private Object dimensionValue;

    public DimensionValue(String dimensionKey, Object dimensionValue) {
        this.dimensionKey = dimensionKey;
        this.dimensionValue = dimensionValue;
    }

    public String getDimensionKey() {
        return dimensionKey;
    }

    public Object getDimensionValue() {
        return dimensionValue;
    }
}
