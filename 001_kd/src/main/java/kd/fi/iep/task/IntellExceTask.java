/*
 * Runs a scheduled job that first empties the daily completion tables when they hold rows from
 * before today, then reads scheme ids from the job parameters and passes them to
 * IntellAccountingExecPlan. The parameter "type" selects manual mode only when it equals "1"; any
 * other value, or none, means automatic. In automatic mode each scheme is loaded and dropped when
 * it no longer exists or the current time lies inside its stop window. Manual runs pass every
 * listed id through.
 */
package kd.fi.iep.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.util.DateUtil;
import kd.fi.iep.util.IntellExecuteUtil;

/**
 * 每天清空t_iep_todaycomplete
 * Task执行核算方案查询
 *
 */
public class IntellExceTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(IntellExceTask.class);

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // The reset runs before the parameter check, so it happens even when the job starts with
        // no parameters.
        this.rebuildTable();
        LOGGER.info(" IntellExceTask execute param: {}", SerializationUtils.toJsonString(paramMap));
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }
        // 区分手工/自动执行
        ExecuteType type = "1".equals(paramMap.get("type")) ? ExecuteType.MANUAL : ExecuteType.AUTO;
        // 获取数据
        List<Map<String, Object>> schemaList;
        // The id list arrives either as a JSON string or as a ready list of maps. Either way, each
        // entry's "Id" value must be a Long for the cast in the loop to succeed.
        if (paramMap.get("intellSchemaidList") instanceof String) {
            schemaList = SerializationUtils.fromJsonString(String.valueOf(paramMap.get("intellSchemaidList")), List.class);
        } else {
            schemaList = (List<Map<String, Object>>) paramMap.get("intellSchemaidList");
        }
        if (Objects.isNull(schemaList) || schemaList.size() == 0) {
            return;
        }
        List<Long> shemaidList = new ArrayList<>(schemaList.size());
        for (Map<String, Object> value : schemaList) {
            Long id = (Long) value.get("Id");
            if (!ExecuteType.MANUAL.equals(type)) { //自动执行，停止时间段过滤
                if (isStopTimeRang(id)) { //在停止时间段则过滤
                    continue;
                }
            }
            shemaidList.add(id);
        }
        // Nothing is started when every id was filtered out. Otherwise the plan receives the kept
        // ids together with this task's id and the mode.
        if (shemaidList.size() > 0) {

            // 执行核算方案
            IntellAccountingExecPlan com = new IntellAccountingExecPlan(shemaidList, this.taskId, type);
            com.intelSchemaHandler();
        }
    }

    /**
     * Returns true, meaning skip, when the scheme is missing or when the current time value from
     * IntellExecuteUtil lies within the stored stop start and end, with both ends inclusive. For
     * example, with start 3600 and end 7200, values 3600 and 7200 are skipped and 7201 is kept.
     */
    private boolean isStopTimeRang(Long schemeId) {
        boolean exists = QueryServiceHelper.exists("gl_intellexecschema", schemeId);
        if (exists) {
            DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(schemeId, "gl_intellexecschema");
            Integer currentTime = IntellExecuteUtil.getSecondByTime();
            Integer stopStartTime = schemeDyn.getInt("stoptimerange_starttime");
            Integer stopEndTime = schemeDyn.getInt("stoptimerange_endtime");
            LOGGER.info("currentTime : {}  stopStartTime : {} stopEndTime : {}", currentTime, stopStartTime, stopEndTime);
            return currentTime <= stopEndTime && currentTime >= stopStartTime;
        }
        return true;
    }

    /**
     * 存在最后执行时间早于当天零点的数据时，清空当日完成表
     */
    private void rebuildTable() {
        try {
            // The stale check and the truncations run in a new transaction of their own.
            try (TXHandle txHandle = TX.requiresNew()) {
                Date date = DateUtil.getDateFormat(new Date(), true);
                QFilter of = QFilter.of("lastexectime < ?", date);
                // Only rows stamped before today trigger the reset, so later runs on the same day
                // leave that day's completion records in place.
                boolean exists = QueryServiceHelper.exists("iep_todaycomplete", of.toArray());
                if (exists) {
                    // Both tables are emptied together on the fi route whenever any stale row
                    // exists.
                    DB.execute(DBRoute.of("fi"), "truncate table t_iep_todaycomplete");
                    DB.execute(DBRoute.of("fi"), "truncate table t_iep_todaycompentry");
                    LOGGER.info("-IntellExceTask- {}", date);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the scheme execution in execute still proceeds.
            LOGGER.error("-IntellExceTask- faile:{}", e);
        }
    }
}
