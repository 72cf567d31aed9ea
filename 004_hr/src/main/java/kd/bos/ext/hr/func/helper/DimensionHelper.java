/*
 * Resolves cost-element data for allocation bill entries: it reads entry IDs from batch function
 * parameters, maps each entry to its cost setup constant ID through SQL on the swc route, loads
 * those constant records with their thirty segment fields, and loads cost structure records with
 * their dimension settings. The outputs fit together: IDs from getEntryIds suit
 * getCostBillEntryAndSetUpConstIdMap, whose values suit getCostSetupConstIdMap, and the
 * coststru.id it fetches can be passed to getCostStruIdMap. getCostSetupVal then reads single
 * segments, and getEntityNumber or getEntityNumberBatch picks the entity a dimension value lives
 * in. All methods are static and share no state.
 */
package kd.bos.ext.hr.func.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.ext.hr.func.constants.DimensionConstants;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 成本中心成本维度
 */
public class DimensionHelper {

    private static final Log LOGGER = LogFactory.getLog(DimensionHelper.class);

    /**
     * 获取分摊单分录上的成本要素码值信息的主数据ID
     * @param entryId 分摊单分录ID
     * @return 成本要素码值信息的主数据ID
     */
    public static long getcostSetupConstId(long entryId) {
        StringBuilder sb = new StringBuilder();
        // 获取分摊单分录ID 对应 的 成本要素码值信息的主数据ID
        sb.append(" SELECT FCOSTSETUPCONSTID CONSTID FROM T_PCS_ALLOTBILLENTRY ");
        // entryId is a primitive long concatenated into the SQL, so only a number can reach the
        // query text, and no bind parameters are passed.
        sb.append(" WHERE FENTRYID = " + entryId);
        // Try-with-resources closes the DataSet; only the first row is read, so any further
        // matching rows are ignored.
        try (DataSet dataSet = DB.queryDataSet("kd.bos.ext.fi.func.GetDimensionVal", DBRoute.of("swc"), sb.toString(), (Object[]) null)) {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            if (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                return row.getLong("CONSTID");
            }
        } catch (Exception e) {
            // Any failure is logged and falls through to 0, so a result of 0 means either no
            // matching row or an error.
            LOGGER.error("DimensionHelper getcostSetupConstId error :", e.getMessage());
        }
        return 0L;
    }

    /**
     * 获取分摊单分录ID 对应 的 成本要素码值信息的主数据ID 的map集合
     * @param entryIdList 分摊单分录ID集合
     * @return 分摊单分录ID 对应 的 成本要素码值信息的主数据ID 的map集合
     */
    public static Map<Long, Long> getCostBillEntryAndSetUpConstIdMap(List<Long> entryIdList) {
        StringBuilder sb = new StringBuilder();
        // 获取分摊单分录ID 对应 的 成本要素码值信息的主数据ID
        sb.append(" SELECT FENTRYID ENTRYID,FCOSTSETUPCONSTID CONSTID FROM T_PCS_ALLOTBILLENTRY ");
        sb.append(" WHERE FENTRYID in (");
        // Emits one placeholder per ID, comma-separated; three IDs give "in (?,?,?)". The count
        // must match the array bound below.
        for (int i = 0; i < entryIdList.size(); i++) {
            sb.append('?');
            if (i + 1 < entryIdList.size()) {
                sb.append(',');
            }
        }
        sb.append(" ) ");
        Map<Long, Long> costSetupConstIdMap = new HashMap<Long, Long>(entryIdList.size());
        // Unlike getcostSetupConstId, exceptions are not caught here and reach the caller; entries
        // with no row are simply absent from the map.
        try (DataSet dataSet = DB.queryDataSet("kd.bos.ext.fi.func.GetDimensionVal.getConstIdMap", DBRoute.of("swc"), sb.toString(), entryIdList.toArray(new Object[] {}))) {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                //分摊单分录ID
                Long entryId = row.getLong("ENTRYID");
                //成本要素信息ID
                Long constId = row.getLong("CONSTID");
                costSetupConstIdMap.put(entryId, constId);
            }
        }
        return costSetupConstIdMap;
    }

    /**
     * 获取 分摊单分录上的成本要素码值信息的主数据 上 某个成本项目的 顺序号对应的值
     * @param index 成本项目的顺序号(为1,2,3...)
     * @param costSetUpConstDy 成本要素码值信息的主数据
     * @return costSetUpConstDy 成本要素码值信息的主数据上 某个成本项目的 顺序号对应的值
     */
    public static String getCostSetupVal(String index, DynamicObject costSetUpConstDy) {
        // Builds the field name from index, so index "2" reads segment2; getFileds loads segment1
        // to segment30.
        String costSetUpConstVal = costSetUpConstDy.getString("segment" + index);
        // Keeps only the text before the first "||", so "1001||Office" becomes "1001"; because the
        // test is > 0, a value starting with "||" is returned unchanged.
        if(costSetUpConstVal != null && costSetUpConstVal.indexOf("||") > 0) {
            costSetUpConstVal = costSetUpConstVal.substring(0, costSetUpConstVal.indexOf("||"));
        }
        return costSetUpConstVal;
    }

    /**
     * 获取实体对象的number
     * @param costDimensionObj 成本维度实体
     * @return 实体对象的number
     */
    public static String getEntityNumber(DynamicObject costDimensionObj) {
        // Reads the dimension's own fields; value type "1" yields the number of its value source
        // entity, and any other value, null included, yields the assistant data detail entity.
        String valueType = costDimensionObj.getString("valuetype");
        // 数据来源为基础资料
        return (DimensionConstants.TYPE_BASEDATA.equals(valueType)) ? costDimensionObj.getString("valuesource.number")
                : DimensionConstants.BOS_ASSISTANTDATA_DETAIL;
    }

    /**
     * 获取实体对象的number
     * @param costDimensionObj 成本维度实体
     * @return 实体对象的number
     */
    public static String getEntityNumberBatch(DynamicObject costDimensionObj) {
        // Same choice as getEntityNumber, but read through the costdimension reference, matching
        // the costdimension.valuetype and costdimension.valuesource paths that getCostStruIdMap
        // loads.
        String valueType = costDimensionObj.getString("costdimension.valuetype");
        // 数据来源为基础资料
        return (DimensionConstants.TYPE_BASEDATA.equals(valueType)) ? costDimensionObj.getString("costdimension.valuesource.number")
                : DimensionConstants.BOS_ASSISTANTDATA_DETAIL;
    }

    /**
     * 获取数据实体属性
     * @param type 类型 1为id 2为id和coststru字段
     * @return 数据实体属性
     */
    public static String getFileds(String type) {
        StringBuilder builder = new StringBuilder();
        builder.append("id,coststru.id,");
        // Only type "2" adds coststru; any other value, including "1", gives just id, coststru.id
        // and the segments.
        if(type.equals(DimensionConstants.TYPE_ASSIST)) {
            builder.append("coststru,");
        }
        // Appends segment1 through segment30 inclusive.
        for (int i = 1; i < 31; i++) {
            builder.append("segment" + i + ",");
        }
        // Drops the trailing comma, giving "id,coststru.id,segment1,...,segment30".
        return builder.subSequence(0, builder.length() - 1).toString();
    }

    /**
     * 获取分摊单分录
     * @param param 入参
     * @return 分摊单分录集合
     */
    public static List<Long> getEntryIds(Set<BatchFuncRunParam> param) {
        // The HashSet removes duplicate entry IDs, so the returned list does not keep parameter
        // order.
        Set<Long> entryIds = new HashSet<>(param.size());
        Iterator<BatchFuncRunParam> paramIterator = param.iterator();
        while (paramIterator.hasNext()) {
            BatchFuncRunParam arg = paramIterator.next();
            Object[] paramVal = arg.getFuncParamVals();
            // Only the first function parameter is read; parameters with no values or a null first
            // value are skipped, and non-numeric text makes parseLong throw.
            if(paramVal != null && paramVal.length > 0 && paramVal[0] != null) {
                entryIds.add(Long.parseLong(paramVal[0].toString()));
            }
        }
        return new ArrayList<>(entryIds);
    }

    /**
     * 获取成本要素码值信息
     * @param costSetUpConstIdList 成本要素码值ID
     * @return 成本要素码值信息
     */
    public static Map<Long, DynamicObject> getCostSetupConstIdMap(List<Long> costSetUpConstIdList) {
        Map<Long, DynamicObject> setUpConstIdMap = new HashMap<>(costSetUpConstIdList.size());
        // An empty list returns the empty map without querying.
        if(CollectionUtils.isEmpty(costSetUpConstIdList)) {
            return setUpConstIdMap;
        }
        // 查询成本要素码值信息主数据
        DynamicObjectCollection costSetUpConstColl = QueryServiceHelper.query(DimensionConstants.PCS_COSTSETUPCONST,
            DimensionHelper.getFileds(DimensionConstants.TYPE_BASEDATA), new QFilter[] { new QFilter("id", "in", costSetUpConstIdList) });
        // Records are keyed by their own id; requested IDs with no record are absent from the map.
        for (DynamicObject costSetUpConstDy : costSetUpConstColl) {
            //成本要素码值信息主数据ID
            long id = costSetUpConstDy.getLong("id");
            setUpConstIdMap.put(id, costSetUpConstDy);
        }
        return setUpConstIdMap;
    }

    /**
     * 成本要素主数据
     * @param costStruIdList costStruIdList
     * @return costStruIdMap
     */
    public static Map<Long, DynamicObject> getCostStruIdMap(List<Long> costStruIdList) {
        Map<Long, DynamicObject> costStruIdMap = new HashMap<>(costStruIdList.size());
        // An empty list returns the empty map without loading anything.
        if(CollectionUtils.isEmpty(costStruIdList)) {
            return costStruIdMap;
        }
        // 查询成本要素主数据信息
        DynamicObject[] costStruArray = BusinessDataServiceHelper.load(DimensionConstants.LCS_COSTSTRU,
            "id,dimensionentry,costdimension,storageset,"
                + "costdimension.valuetype,costdimension.displayproperty,costdimension.valuesource,costdimension.assistant,storageset.number",
            new QFilter[] { new QFilter("id", "in", costStruIdList) });
        // Keyed by id; IDs with no stored record are absent, so callers must handle a null lookup.
        for (DynamicObject costStruDy : costStruArray) {
            long id = costStruDy.getLong("id");
            costStruIdMap.put(id, costStruDy);
        }
        return costStruIdMap;
    }

}
