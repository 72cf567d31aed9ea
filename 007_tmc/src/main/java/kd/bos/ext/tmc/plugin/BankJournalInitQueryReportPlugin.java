/*
 * Fills the report's filter fields from a serialized filter passed in by the opening form, then
 * runs the query. initDefaultQueryParam decodes the Base64 FilterInfo in the "balance_filter"
 * custom parameter and copies each item onto the model field of the same name. Organization, bank
 * account and currency values are loaded as base data records and wrapped by
 * generateMultiPropValue into multi-select collections. The search runs only after every item has
 * been set, and does not run when no filter was passed.
 */
package kd.bos.ext.tmc.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行日记账初始化串查报表插件
 */
public class BankJournalInitQueryReportPlugin extends AbstractReportFormPlugin {
    /**
     * 用自定义参数中的过滤条件初始化报表过滤项并执行查询
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam)
    {
        super.initDefaultQueryParam(queryParam);

        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object filterStr = customParams.get("balance_filter");
        // With no filter passed, the method returns before the search, so the report opens with
        // its default filter and runs no query.
        if (EmptyUtil.isEmpty(filterStr))
        {
            return;
        }
        
        FilterInfo filter = (FilterInfo)SerializationUtils.deSerializeFromBase64((String)filterStr);
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        for (FilterItemInfo filterItem : filterItems)
        {
            String propName = filterItem.getPropName();
            Object value = filterItem.getValue();
            // Items whose property has no control on this form are skipped, so extra fields in the
            // incoming filter are ignored.
            if (this.getView().getControl(propName) != null)
            {
                // These three fields are multi-select base data, so the item's value is used as
                // one primary key. The record is loaded from the matching entity and set as a
                // one-row collection instead of a raw value.
                if ("org".equals(propName) || "accountbank".equals(propName) || "currency".equals(propName))
                {
                    String queryEntity;
                    if ("org".equals(propName)) {
                        queryEntity = "bos_org";
                    } else if ("accountbank".equals(propName)) {
                        queryEntity = "bd_accountbanks";
                    } else {
                        queryEntity = "bd_currency";
                    }
                    DynamicObject[] load = BusinessDataServiceHelper.load(new Object[] { value }, EntityMetadataCache.getDataEntityType(queryEntity));
                    this.getModel().setValue(propName, generateMultiPropValue(this.getModel().getDataEntity(), propName, load));
                }
                else
                {
                	this.getModel().setValue(propName, value);
                }
            }
        }

        // The search runs after all setValue calls so the query uses the complete filter.
        ReportFilter rptFilter = (ReportFilter)this.getControl("reportfilterap");
        rptFilter.search();
    }

    /*
     * 以下两个重载方法用于设置多选基础资料的值
     * @param entity 目标实体
     * @param propName 属性名
     * @param objs 数据
     * @return 返回重新封装的 DynamicObjectCollection
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, String propName, DynamicObject... objs)
    {
        // Looks up the entity's full metadata by name so the collection property can be resolved,
        // then delegates to the overload below.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity.getDataEntityType().getName());
        return generateMultiPropValue(entity, entityType, propName, objs);
    }

    /*
     * 以下两个重载方法用于设置多选基础资料的值
     * @param entity 目标实体
     * @param entityType 实体类型（用于获取属性）
     * @param propName 属性名
     * @param objs 数据
     * @return 返回重新封装的 DynamicObjectCollection
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, DynamicObjectType entityType, String propName,
            DynamicObject... objs)
    {
        // propName must name a collection property of entityType. Each row holds one base data
        // record in fbasedataid and its key in fbasedataid_id. For example, two loaded currencies
        // give a collection of two rows, both with entity as parent.
        DynamicCollectionProperty currencyProp = (DynamicCollectionProperty)entityType.getProperty(propName);
        DynamicObjectCollection collection = new DynamicObjectCollection(currencyProp.getDynamicCollectionItemPropertyType(), entity);
        for (DynamicObject obj : objs)
        {
            DynamicObject newObj = new DynamicObject(currencyProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", obj);
            newObj.set("fbasedataid_id", obj.getPkValue());

            collection.add(newObj);
        }

        return collection;
    }

}
