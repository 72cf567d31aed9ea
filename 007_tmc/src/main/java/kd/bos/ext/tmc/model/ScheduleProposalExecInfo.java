/*
 * Tracks the progress of one schedule proposal run and keeps it in the distributed cache as JSON,
 * under a key built from the schema id. A run is created with its schema id and given its current
 * operation info. It is then fed counts through setOperTC, appendRecordTC, appendExecRecord and
 * setOperTCC. execInfoWriteCache turns the current operation's counts into a status text and
 * stores the whole object. getInstance reads it back only if it was last updated today, and
 * removeScheduleExecInfo drops the entry.
 */
package kd.bos.ext.tmc.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.utils.DateUtil;
import kd.bos.ext.tmc.utils.helper.ScheduleCacheHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 规划方案执行记录信息
 */
public class ScheduleProposalExecInfo implements Serializable {

    private static final Log LOGGER = LogFactory.getLog(ScheduleProposalExecInfo.class);
    /**
     * Identifies the run and forms the cache key; execInfoWriteCache skips the cache write when it
     * is zero or negative.
     */
    private long schemaId;
    /* 执行状态 */
    private ScheduleExecuteStatus executeStatus;
    /* 执行进度 */
    private boolean isProgress;
    /* 总进度: 100% */
    private int percent;
    /* 总操作数 */
    private int operTC;
    /* 已完成操作数 */
    private int operTCC;
    /* 总执行记录数 */
    private int recordTC;
    /* 总执行成功数 */
    private int recordTSC;
    /* 总执行失败数 */
    private int recordTFC;
    /* 执行详细内容 */
    private String execDetails;
    /* 当前执行操作信息 */
    private ScheduleExceOperInfo exceOperInfo;
    /* 最后更新时间 */
    private Date lastUpdateDate;

    /**
     * Leaves schemaId at 0 and lastUpdateDate null, so such an instance is not written to cache
     * until setSchemaId gives it a positive id.
     */
    public ScheduleProposalExecInfo() {

    }

    public ScheduleProposalExecInfo(long schemaId) {
        this.schemaId = schemaId;
        this.isProgress = false;
        // Stamped at creation so a record cached the same day passes the same-day filter in
        // getInstance.
        this.lastUpdateDate = new Date();
    }

    /**
     * 如果当前缓存记录是非今日的，则需要排除
     */
    public static ScheduleProposalExecInfo getInstance(long schemaId) {

        // A missing key returns null before any parsing is tried.
        String intellExecInfoStr = ScheduleCacheHelper.getDistributeCache().get(getCacheKey(schemaId));
        if (Objects.isNull(intellExecInfoStr)) {
            return null;
        }
        try {
            ScheduleProposalExecInfo intelSchemelExecInfo = SerializationUtils.fromJsonString(intellExecInfoStr, ScheduleProposalExecInfo.class);
            // Records last updated on an earlier day are treated as absent, so yesterday's run is
            // not reported as current.
            if (DateUtil.isSameDay(intelSchemelExecInfo.getLastUpdateDate(), new Date())) {
                return intelSchemelExecInfo;
            }

        } catch (Exception e) {
            // Parse failures are logged and fall through to the null return instead of
            // propagating.
            LOGGER.error(e);
        }

        return null;
    }

    public static void execInfoWriteCache(ScheduleProposalExecInfo schemeInfo) {

        // exceOperInfo must already be set, because it is dereferenced without a null check.
        ScheduleExceOperInfo exceOperInfo = schemeInfo.getExceOperInfo();
        String executeDetails;
        // Zero fetched records means the operation has not loaded its data yet, so a preparing
        // message is shown instead of counts.
        if (exceOperInfo.getOperRTC() == 0) {
            executeDetails = String.format(ResManager.loadKDString("准备执行【%1$s】操作,数据准备中...", "ScheduleProposalExecInfo_1",
                    "bos-ext-tmc", new Object[0]), exceOperInfo.getOperName());
        } else {
            // Uses the larger of fetched and processed counts, so the text never shows fewer
            // records than succeeded plus failed; e.g. 100 fetched with 60 succeeded and 50 failed
            // shows 110.
            int totalCount = Math.max(exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC() + exceOperInfo.getOperRTFC());
            executeDetails = String.format(
                    ResManager.loadKDString("正在执行【%1$s】操作,共获取【%2$s】条数据，目前成功【%3$s】条，失败【%4$s】条。 ",
                            "ScheduleProposalExecInfo_2", "bos-ext-tmc", new Object[0]),
                    exceOperInfo.getOperName(), totalCount, exceOperInfo.getOperRTSC(),
                    exceOperInfo.getOperRTFC());

        }
        schemeInfo.setExecDetails(executeDetails);

        // Only positive ids are cached, but the details text is set on the object either way.
        if (schemeInfo.getSchemaId() > 0) {
            try {
                ScheduleCacheHelper.getDistributeCache().put(getCacheKey(schemeInfo.getSchemaId()),
                        SerializationUtils.toJsonString(schemeInfo));
            } catch (Exception e) {
                // Serialization or cache errors are logged with the object's state and swallowed,
                // so the caller carries on.
                LOGGER.info("schemeInfo: {}", schemeInfo);
                LOGGER.error(e);
            }

        }
    }

    public static void removeScheduleExecInfo(long schemaId) {
        ScheduleCacheHelper.getDistributeCache().remove(getCacheKey(schemaId));
    }

    /**
     * The key is the fixed prefix followed by the id, e.g. 42 gives iep_intell_42. getInstance,
     * execInfoWriteCache and removeScheduleExecInfo all build keys here, so changing it orphans
     * existing entries.
     */
    public static String getCacheKey(long schemaId) {
        StringBuilder sb = new StringBuilder();
        sb.append("iep_intell_");
        sb.append(schemaId);
        return sb.toString();
    }

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
    }

    public ScheduleExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ScheduleExecuteStatus executeStatus) {

        // Each branch stores the given status, so the result is the same whatever status was held
        // before.
        if (ScheduleExecuteStatus.STOP == executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }

        if (ScheduleExecuteStatus.PROCESSING == this.executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }

        this.executeStatus = executeStatus;
    }

    public boolean isProgress() {
        return isProgress;
    }

    public void setProgress(boolean progress) {
        isProgress = progress;
    }

    public int getPercent() {

        ScheduleExceOperInfo operInfo = this.exceOperInfo;

        // Returns the last stored percent when no operation total is known or the current
        // operation has fetched nothing. The short-circuit means exceOperInfo is not read when
        // operTC is 0.
        if (this.getOperTC() == 0 || operInfo.getOperRTC() == 0) {
            return this.percent;
        }
        if (getOperTC() == 0) {
            return this.percent;
        }
        // Each completed operation counts for an equal share, and the current operation adds its
        // processed fraction of one share. E.g. 4 operations with 1 done and 100 of 200 records
        // processed gives 25 + (50 / 4 = 12.5, truncated to 12) = 37.
        int operPercent = (getOperTCC() * 100) / getOperTC();
        int curOperPercent = (int) ((((operInfo.getOperRTSC() + operInfo.getOperRTFC()) * 100.0)
                / operInfo.getOperRTC()) / getOperTC());
        // The result is stored so the fallback paths above return it later.
        this.percent = operPercent + curOperPercent;

        return this.percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getRecordTC() {
        return recordTC;
    }

    /**
     * Adds to the run total but overwrites the operation's fetched count, so the operation figure
     * is the latest value passed in, not a sum; exceOperInfo must be set.
     */
    public void appendRecordTC(int recordTC) {
        this.recordTC += recordTC;
        this.exceOperInfo.setOperRTC(recordTC);
    }

    public int getRecordTSC() {
        return recordTSC;
    }

    public int getRecordTFC() {
        return recordTFC;
    }

    /**
     * Run totals accumulate, while the current operation's success and fail counts are replaced by
     * the values passed.
     */
    public void appendExecRecord(int successCount, int failCount) {
        this.recordTSC += successCount;
        this.recordTFC += failCount;
        this.exceOperInfo.setOperRTSC(successCount);
        this.exceOperInfo.setOperRTFC(failCount);
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public ScheduleExceOperInfo getExceOperInfo() {
        return exceOperInfo;
    }

    public void setExceOperInfo(ScheduleExceOperInfo exceOperInfo) {
        this.exceOperInfo = exceOperInfo;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateTime) {
        this.lastUpdateDate = lastUpdateTime;
    }

    public int getOperTC() {
        return operTC;
    }

    public void setOperTC(int operTC) {
        this.operTC = operTC;
    }

    public int getOperTCC() {
        return operTCC;
    }

    /**
     * Takes no argument and adds one, so it is called once per finished operation.
     */
    public void setOperTCC() {
        this.operTCC++;
    }

    @Override
    public String toString() {
        return "ScheduleExecInfo{" +
                "schemaId=" + schemaId +
                ", isProgress=" + isProgress +
                ", operTotC=" + operTC +
                ", operComC=" + operTCC +
                ", percent=" + percent +
                ", recordTotC=" + recordTC +
                ", recordSucC=" + recordTSC +
                ", recordFaiC=" + recordTFC +
                ", execDetails='" + execDetails + '\'' +
                ", lastUpdateDate=" + lastUpdateDate +
                '}';
    }
}
