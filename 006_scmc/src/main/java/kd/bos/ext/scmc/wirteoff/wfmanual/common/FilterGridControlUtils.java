/*
 * Moves filter conditions between a FilterGrid control, JSON text and QFilter. The control's
 * FilterCondition is serialized to text for storage. Stored text, either a plain FilterCondition
 * or a CRCondition wrapping one, is parsed back and built into a QFilter against the entity's
 * metadata in toQFilter.
 */
package kd.bos.ext.scmc.wirteoff.wfmanual.common;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 过滤控件：过滤条件以FilterCondition的json文本保存，转为单据的QFilter
 */
public class FilterGridControlUtils {

    /**
     * Only sets the entity number the grid filters on.
     */
    public static void setFilterControlType(FilterGrid filterGrid, String entityNumber) {
        filterGrid.setEntityNumber(entityNumber);
    }

    /**
     * When the grid holds no condition this returns the empty string, which filterTextToQfilter
     * treats as blank and turns into null.
     */
    public static String getFilterTextByControl(FilterGrid filterGrid) {
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        return condition == null ? "" : SerializationUtils.toJsonString(condition);
    }

    /**
     * Blank text returns null rather than a match-all filter, so callers must handle a null
     * result.
     */
    public static QFilter filterTextToQfilter(String entityNumber, String filterText) {
        if (StringUtils.isBlank(filterText)) {
            return null;
        }
        return toQFilter(entityNumber, SerializationUtils.fromJsonString(filterText, FilterCondition.class));
    }

    /**
     * 核销类别中配置的条件（CRCondition的json文本）
     */
    public static QFilter crFilterTextToQfilter(String entityNumber, String crFilterText) {
        if (StringUtils.isBlank(crFilterText)) {
            return null;
        }
        CRCondition condition = SerializationUtils.fromJsonString(crFilterText, CRCondition.class);
        // Only the filter-condition part of the CRCondition is used; its expression is not read
        // here.
        return toQFilter(entityNumber, condition.getFilterCondition());
    }

    /**
     * Both parsing entry points end here. buildFilter must run before getQFilter to produce the
     * result.
     */
    private static QFilter toQFilter(String entityNumber, FilterCondition condition) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        builder.buildFilter();
        return builder.getQFilter();
    }
}
