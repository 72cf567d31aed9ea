/*
 * Resolves a numeric ID from a cost setup record for a given allocation entry and order index, for
 * use as a formula function. The single-call path looks up the entry's setup record ID through
 * DimensionHelper, queries that record, reads the value at the index and turns it into a Long. The
 * batch path collects all entry IDs first, maps entries to setup IDs, loads each distinct setup
 * record once, and then fills one result per usable parameter. Both paths share convertId, which
 * falls back to 0 for blank or non-numeric values.
 */
package kd.bos.ext.hr.func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSBatchFunction;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.ext.hr.func.constants.DimensionConstants;
import kd.bos.ext.hr.func.helper.DimensionHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Serves both per-row calls and batched calls. The only instance state is the expression context
 * passed to the constructor.
 */
public class GetDimensionVal implements BOSUDFunction, BOSBatchFunction {

    private static final Log LOGGER = LogFactory.getLog(GetDimensionVal.class);

    private ExpressionContext expContext;

    public GetDimensionVal() {

    }

    public GetDimensionVal(ExpressionContext expContext) {
        this.expContext = expContext;
    }


    @Override
    public BOSUDFunction getInstance(ExpressionContext context) {
        return new GetDimensionVal(expContext);
    }

    @Override
    public String getName() {
        return "GetDimensionVal";
    }


    @Override
    public Object call(Object... args) {
        // A missing, null or empty first argument yields null rather than 0, so callers can tell
        // that no entry was given.
        if (args == null || args.length == 0 || args[0] == null || args[0].equals("")) {
            return null;
        }
        //分摊单分录ID 和 成本项目的顺序号
        if (args.length <= 1) {
            return null;
        }
        // A non-numeric first argument makes parseLong throw here, because nothing in this method
        // catches it.
        long currentEntryId = Long.parseLong(args[0].toString());
        String index = args[1].toString();
        LOGGER.info("GetDimensionVal call ######### currentEntryId : {} and  index : {}", currentEntryId , index);
        return queryDimensionVal(currentEntryId, index);
    }

    @Override
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> param) {
        // The result is keyed by each parameter object. Any parameter that is skipped below gets
        // no key at all, rather than a 0 value.
        Map<BatchFuncRunParam, Object> resultMap = new HashMap<>(param.size());
        //分摊单分录ID
        List<Long> entryIdList = DimensionHelper.getEntryIds(param);
        LOGGER.info("GetDimensionVal batchCall entryIdList size : {}", entryIdList.size());
        if(entryIdList.isEmpty()) {
            return resultMap;
        }
        //成本中心分摊单分录ID和成本要素主数据信息ID关系
        Map<Long, Long> costBillEntryAndSetUpConstIdMap = DimensionHelper.getCostBillEntryAndSetUpConstIdMap(entryIdList);
        //成本要素主数据信息
        Collection<Long> values = costBillEntryAndSetUpConstIdMap.values();
        // Passing the values through a HashSet removes duplicates, so a shared setup record is
        // loaded only once. For example, entries 1, 2 and 3 mapping to 10, 10 and 20 give the list
        // [10, 20], in no fixed order.
        List<Long> costSetUpConstIdList = new ArrayList<>(new HashSet<>(values));
        LOGGER.info("GetDimensionVal batchCall costSetUpConstIdList size : {}", costSetUpConstIdList.size());
        Map<Long, DynamicObject> costSetUpConstIdMap = DimensionHelper.getCostSetupConstIdMap(costSetUpConstIdList);
        //设置返回值和ID
        putValResult(param, resultMap, costBillEntryAndSetUpConstIdMap, costSetUpConstIdMap);
        return resultMap;
    }

    private void putValResult(Set<BatchFuncRunParam> param, Map<BatchFuncRunParam, Object> resultMap,
           Map<Long, Long> costBillEntryAndSetUpConstIdMap, Map<Long, DynamicObject> costSetUpConstIdMap) {
        Iterator<BatchFuncRunParam> iterator = param.iterator();
        while (iterator.hasNext()) {
            BatchFuncRunParam next = iterator.next();
            Object[] paramVal = next.getFuncParamVals();
            // Parameters without a second value (the index) are skipped, which mirrors the
            // argument-count check in call.
            if(paramVal == null || paramVal.length <= 1) {
                continue;
            }
            Object currentEntryIdObj = paramVal[0];
            if(ObjectUtils.isEmpty(currentEntryIdObj)) {
                continue;
            }
            long currentEntryId = Long.parseLong(currentEntryIdObj.toString());
            String index = paramVal[1].toString();
            // 获取成本要素信息ID
            Long costSetupConstId = costBillEntryAndSetUpConstIdMap.get(currentEntryId);
            LOGGER.info("GetDimensionVal putValResult costSetupConstId ######### currentEntryId : {} "
                    + "and  index : {} and costSetupConstId : {}", currentEntryId, index, costSetupConstId);
            // 成本要素信息
            DynamicObject costSetUpConstDy = costSetUpConstIdMap.get(costSetupConstId);
            // When no setup record is found, the parameter gets no result. In the single-call
            // path, getId returns 0 in the same situation.
            if(costSetUpConstDy == null) {
                continue;
            }
            //成本项目主数据顺序号ID
            String costSetUpConstVal = DimensionHelper.getCostSetupVal(index, costSetUpConstDy);
            Long id = convertId(costSetUpConstVal);
            resultMap.put(next, id);
            LOGGER.info("GetDimensionVal putValResult id ######### currentEntryId : {} " 
                    + "and  index : {} and id : {} and costSetUpConstVal : {}", currentEntryId, index, id, costSetUpConstVal);
        }
    }

    /**
     * 获取成本维度值
     * @param currentEntryId 分摊单分录ID
     * @param index 成本项目的顺序号
     * @return 成本维度值
     */
    private Long queryDimensionVal(long currentEntryId, String index) {
        // 分摊单上成本要素ID
        long costSetupConstId = DimensionHelper.getcostSetupConstId(currentEntryId);
        LOGGER.info("GetDimensionVal queryDimensionVal costSetupConstId ######### currentEntryId : {} "
                + "and  index : {} and costSetupConstId : {}", currentEntryId, index , costSetupConstId);
        // 获取成本要素主数据ID
        return getId(currentEntryId, index, costSetupConstId);
    }

    //成本要素主数据ID
    private Long getId(long currentEntryId, String index, long costSetupConstId) {
        // Runs one query for each call, whereas batchCall loads all needed setup records through a
        // single helper call.
        DynamicObject costSetUpConstDy = QueryServiceHelper.queryOne(DimensionConstants.PCS_COSTSETUPCONST, 
                DimensionHelper.getFileds(DimensionConstants.TYPE_BASEDATA), new QFilter[] { new QFilter("id", "=", costSetupConstId) });
        if(costSetUpConstDy == null) {
            return 0L;
        }
        //成本项目主数据顺序号ID
        String costSetUpConstVal = DimensionHelper.getCostSetupVal(index, costSetUpConstDy);
        Long id = convertId(costSetUpConstVal);
        LOGGER.info("GetDimensionVal getId id ######### currentEntryId : {} " 
                + "and  index : {} and id : {} and costSetUpConstVal : {}", currentEntryId, index, id, costSetUpConstVal);
        return id;
    }

    /**
     * 将字符串类型的 ID 转换为 Long 类型。
     *
     * @param costSetUpConstValVal 待转换的 ID 字符串。
     * @return 转换后的 ID（Long 类型）。
     */
    private Long convertId(String costSetUpConstValVal) {
        // The value 0 is returned for empty strings, for a single space, and for strings that fail
        // to parse. For example, "123" gives 123, " " gives 0, and "abc" gives 0 after logging.
        Long id = 0L;
        // Only an exact single space is excluded here. Other whitespace, such as two spaces,
        // reaches Long.valueOf, fails to parse, and so ends up as 0.
        if (StringUtils.isNotEmpty(costSetUpConstValVal) && !StringUtils.equals(costSetUpConstValVal, " ")) {
            try {
                // 尝试将字符串转换为 Long 类型
                id = Long.valueOf(costSetUpConstValVal);
            } catch (NumberFormatException e) {
                // 记录错误日志，表明字符串到 Long 的转换失败
                LOGGER.error("GetDimensionVal convertId error :", e.getMessage());
            }
        }
        return id;
    }

}
