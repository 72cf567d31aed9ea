/*
 * Helpers for the voucher and sub-ledger generation flow. They check whether a bill type has an
 * enabled registration (fah_regbill) or an enabled dispatch scheme, and turn the engine's JSON
 * reply into an OperationResult by reading its errorMsg or looking up the task row for its
 * requestId. They also convert selected bill keys into a Long id set. Replies are parsed through
 * FahSerializeHelper. The two result builders share one flow and differ only in their messages.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成凭证和分录工具类
 */
public class BuildXLAAndGLUtils {

    /**
     * Reads the mode straight from SysParamConfig with no default, so callers receive whatever
     * that lookup returns for the key.
     */
    public static String createXlaMode(){
        return SysParamConfig.get("fah.create.xla.mode");
    }
    public static boolean checkHasRegBill(String billType){
        // True when at least one enabled registration row exists for the source bill type;
        // disabled rows are ignored.
        return QueryServiceHelper.exists("fah_regbill", new QFilter("srcbilltype", "=", billType)
                .and(new QFilter("enable", "=", "1"))
                .toArray());
    }

    public static boolean checkHasRegBillWithData(String billType, Set<Long> selectedIds){
        String realType = billType;
        // For ai_event the selected ids are grouped by their real bill type. Zero groups or
        // several groups return true without any query, and only a single group goes on to be
        // checked.
        if ("ai_event".equalsIgnoreCase(billType)) {
            Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(selectedIds);
            if (billTypeGroup.size() != 1) {
                return true;
            }

            // Exactly one key exists here, so this loop just takes it as the type to check.
            for (String key : billTypeGroup.keySet()) {
                realType = key;
            }
        }
        return checkHasRegBill(realType);
    }

    public static boolean checkHasDispatchRule(String billType) {
        SqlBuilder sb = new SqlBuilder();
        // A bound-parameter query on the ai route; only enabled schemes whose source bill matches
        // the type count.
        sb.append("select t.fid from t_fah_evt_disp_scheme t where t.fsourcebill = ? and t.fenable = '1'", new Object[] {billType});
        // The DataSet is closed by try-with-resources after hasNext reports whether any row came
        // back.
        try(DataSet dataset = DB.queryDataSet("checkHasDispatchRule", DBRoute.of("ai"), sb)) {
            return dataset.hasNext();
        }
    }

    public static OperationResult buildResult(Collection<Long> ruleBillIds, String createEventResult, OperationResult result){
        // An empty reply leaves the caller's result untouched.
        if(StringUtils.isEmpty(createEventResult)){
            return result;
        }
        Map<String, Object> resultMap = FahSerializeHelper.fromJsonString(createEventResult, Map.class);
        // Any errorMsg key, even one with a null value, marks failure before the task table is
        // consulted.
        if(resultMap.containsKey("errorMsg")){
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("冲销事件及会计分录异常，请查看事件创建记录。", "BuildXLAAndGLUtils_1", "bos-ext-fi"));
            return result;
        }

        Long requestId;
        // Without a requestId the result is returned as given; with one, the task row decides
        // success.
        if(null != (requestId = (Long) resultMap.get("requestId"))){
            String status = null;
            Integer failBillCnt = 0;
            //查看状态,生成中/已完成

            String sql = "select fstatus,ffailbillcnt from t_fah_request_task where fid = " + requestId;
            try(DataSet queryDataSet = DB.queryDataSet(BuildXLAAndGLUtils.class.getName(), DBRoute.of("ai"), sql)) {

                // fid selects the task, so one row is expected; if none is found, status stays
                // null and the check below reports failure.
                for (Row row : queryDataSet) {
                    status = row.getString("fstatus");
                    failBillCnt = row.getInteger("ffailbillcnt");
                }

                //如果状态为已完成并且失败数量总数为0,则设置成功
                if("4".equals(status) && failBillCnt <= 0){
                    // Success needs status "4" and no failed bills; any other status or a positive
                    // fail count falls to the failure branch.
                    result.setSuccess(true);
                }else{
                    result.setSuccess(false);
                    result.setMessage(ResManager.loadKDString("冲销事件及会计分录失败，请查看事件创建记录。", "BuildXLAAndGLUtils_2", "bos-ext-fi"));
                }
            }
        }

        return result;
    }


    /**
     * 引擎的报错信息：成功时返回 requestId，只有 errorMsg 才是报错
     */
    public static String getErrorMsg(String reply) {
        // Blank replies yield null without parsing; otherwise a missing errorMsg also yields null
        // through Objects.toString's default, so null means no error.
        Map<String, Object> replyMap = StringUtils.isBlank(reply) ? null : FahSerializeHelper.fromJsonString(reply, Map.class);
        return replyMap == null ? null : Objects.toString(replyMap.get("errorMsg"), null);
    }

    /**
     * 生成事件及子分类的结果
     */
    public static OperationResult buildXlaResult(Set<Long> selectedIds,String createEventResult,OperationResult result){
        // Same flow as buildResult, using the event and sub-ledger messages.
        if(StringUtils.isEmpty(createEventResult)){
            return result;
        }
        Map<String, Object> resultMap = FahSerializeHelper.fromJsonString(createEventResult, Map.class);
        if(resultMap.containsKey("errorMsg")){
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("生成事件及子分类异常，请查看事件创建记录。", "BuildXLAAndGLUtils_3", "bos-ext-fi"));
            return result;
        }

        Long requestId;
        if(null != (requestId = (Long) resultMap.get("requestId"))){
            String status = null;
            Integer failBillCnt = 0;
            //查看状态,生成中/已完成

            String sql = "select fstatus,ffailbillcnt from t_fah_request_task where fid = " + requestId;
            try(DataSet queryDataSet = DB.queryDataSet(BuildXLAAndGLUtils.class.getName(), DBRoute.of("ai"), sql)) {

                for (Row row : queryDataSet) {
                    status = row.getString("fstatus");
                    failBillCnt = row.getInteger("ffailbillcnt");
                }

                //如果状态为已完成并且失败数量总数为0,则设置成功
                if("4".equals(status) && failBillCnt <= 0){
                    result.setSuccess(true);
                }else{
                    result.setSuccess(false);
                    result.setMessage(ResManager.loadKDString("生成事件及子分类失败，请查看事件创建记录。", "BuildXLAAndGLUtils_4", "bos-ext-fi"));
                }
            }
        }


        return result;
    }


    public static <SRC, RES> Set<RES> buildSetDataEx(SRC[] srcVals, Function<SRC, RES> valueConvertor) {
        // Null or empty input returns the shared immutable empty set before the converter is
        // checked, so callers must not add to the result.
        if (srcVals == null || srcVals.length == 0) {
            return Collections.EMPTY_SET;
        }

        if (valueConvertor == null) {
            throw new IllegalArgumentException("Value Convertor cannot be null!");
        }

        // Null elements are skipped and equal converted values collapse, so ids 1, null, 1 yield a
        // one-element set.
        Set<RES> dataSet = new HashSet<>(srcVals.length);
        for (SRC srcVal : srcVals) {
            if (null != srcVal) {
                dataSet.add(valueConvertor.apply(srcVal));
            }
        }
        return dataSet;
    }

    public static Set<Long> buildSetData(Object[] selectedBillIds) {
        // The branch follows the array's runtime component type, and only that path uses each
        // row's primary key; DynamicObject rows passed in a plain Object[] take the toString path
        // instead.
        if (DynamicObject.class.isAssignableFrom(selectedBillIds.getClass().getComponentType())) {
            return buildSetDataEx(selectedBillIds, dynamicObject -> Long.valueOf(((DynamicObject) dynamicObject).getPkValue().toString()));
        }

        // Other ids are parsed from their string form, so "1001" and 1001L both give 1001;
        // non-numeric text throws NumberFormatException.
        return buildSetDataEx(selectedBillIds, srcId -> Long.valueOf(srcId.toString()));
    }

}
