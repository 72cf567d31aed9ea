/*
 * Tracks the progress of one accelerator scheme run and shares it through the distributed cache as
 * JSON, keyed by scheme ID. A caller sets the operation total and attaches the current operation's
 * info. It feeds record counts through appendRecordTC and appendExecRecord, counts finished
 * operations with setOperTCC, then calls execInfoWriteCache to build the detail text and store the
 * object. getInstance reads the object back and discards entries whose last update was not today.
 * The percentage combines finished operations with the finished share of the current one.
 */
package kd.fi.iep.info;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.util.DateUtil;
import kd.fi.iep.util.IntellCacheHelper;

/**
 * 加速器执行信息总控
 * 总信息提供总体进度，单个操作提供细粒度进度
 *
 */
public class IntellSchemeExecInfo implements Serializable {

    private static final Log LOGGER = LogFactory.getLog(IntellSchemeExecInfo.class);

    /**
     * 加速配置方案ID
     */
    private long schemaId;
    /**
     * 当前执行状态
     */
    private ExecuteStatus executeStatus;
    /**
     * 是否正在执行
     */
    private boolean isProgress;
    /**
     * 当前执行进度
     */
    private int percent;
    /**
     * 操作总数（分母）
     */
    private int operTC;
    /**
     * 操作完成数（分子）
     */
    private int operTCC;
    /**
     * 记录总数
     */
    private int recordTC;
    /**
     * 记录成功总数
     */
    private int recordTSC;
    /**
     * 记录失败总数
     */
    private int recordTFC;
    /**
     * 记录失败累计数
     */
    private int recordTFSC;
    /**
     * 执行详细信息
     */
    private String execDetails;
    /**
     * 当前执行的操作信息
     */
    private IntellExceOperInfo exceOperInfo;
    /**
     * 最后更新时间
     **/
    private Date lastUpdateDate;

    /**
     * Leaves every field at its default, including a null lastUpdateDate, until setters fill them.
     */
    public IntellSchemeExecInfo() {
        super();
    }

    public IntellSchemeExecInfo(long schemaId) {
        this.schemaId = schemaId;
        // 初始无进度
        this.isProgress = false;
        // Stamps the creation time, which getInstance later compares with today to decide whether
        // a cached entry is still valid.
        this.lastUpdateDate = new Date();
    }

    /**
     * 从缓存中加载执行信息，非当天的信息视为无效
     **/
    public static IntellSchemeExecInfo getInstance(long schemaId) {
        // Returns null in three cases: no cache entry, JSON that fails to parse (logged), or an
        // entry last updated on a different day.
        String intellExecInfoStr = IntellCacheHelper.getDistributeCache().get(getCacheKey(schemaId));
        if (Objects.isNull(intellExecInfoStr)) {
            return null;
        }
        try {
            IntellSchemeExecInfo intelSchemelExecInfo =
                    SerializationUtils.fromJsonString(intellExecInfoStr, IntellSchemeExecInfo.class);
            if (!DateUtil.isSameDay(intelSchemelExecInfo.getLastUpdateDate(), new Date())) {
                return null;
            }
            return intelSchemelExecInfo;
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
    }

    /**
     * 写入缓存
     *
     * @param schemeInfo 方案执行信息
     */
    public static void execInfoWriteCache(IntellSchemeExecInfo schemeInfo) {
        // 本次操作结果汇总
        String executeDetails;
        // Precondition: the current operation info must already be attached, because its counts
        // drive the message.
        IntellExceOperInfo exceOperInfo = schemeInfo.getExceOperInfo();

        // 操作下无数据提示
        if (exceOperInfo.getOperRTC() == 0) {
            executeDetails =  String.format(ResManager.loadKDString("准备执行【%1$s】操作,数据准备中...", "IntellAccountSchemaExecLogDao_6",
                    "fi-iep-formplugin", new Object[0]), exceOperInfo.getOperName());
        } else {
            // 有数据提示
            int totalCount = Math.max(exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC() + exceOperInfo.getOperRTFC());
            executeDetails = String.format(ResManager.loadKDString("正在执行【%1$s】操作,共获取【%2$s】条数据，目前成功【%3$s】条，失败【%4$s】条; ",
                            "IntellAccountSchemaExecLogDao_1",
                            "fi-iep-formplugin", new Object[0]), exceOperInfo.getOperName(), totalCount, exceOperInfo.getOperRTSC(),
                    exceOperInfo.getOperRTFC());
        }
        // 执行明细
        schemeInfo.setExecDetails(executeDetails);

        // 写入缓存
        if (schemeInfo.getSchemaId() > 0) {
            // A cache or serialization failure is logged with the object's state and swallowed, so
            // progress reporting never interrupts the run.
            try {
                IntellCacheHelper.getDistributeCache().put(getCacheKey(schemeInfo.getSchemaId()),
                        SerializationUtils.toJsonString(schemeInfo));
            } catch (Exception e) {
                LOGGER.info("schemeInfo: {}", schemeInfo);
                LOGGER.error(e);
            }
        }
    }

    public static void removeIntellExecInfo(long schemaId) {
        IntellCacheHelper.getDistributeCache().remove(getCacheKey(schemaId));
    }

    /**
     * All cache reads, writes and removals share this key, e.g. scheme 42 maps to "iep_intell_42".
     */
    public static String getCacheKey(long schemaId) {
        return "iep_intell_" + schemaId;
    }

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
    }

    public ExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ExecuteStatus executeStatus) {

        if (ExecuteStatus.STOP == executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }

        if (ExecuteStatus.PROCESSING == this.executeStatus) {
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

    /**
     * 获取当前执行进度
     **/
    public int getPercent() {
        // 总进度抽象为均分，每个操作占比为 1/operTotal
        IntellExceOperInfo operInfo = this.exceOperInfo;
        // When there is no operation total or the current operation has no records yet, the
        // previously stored percent is returned unchanged.
        if (this.getOperTC() != 0 && !(operInfo.getOperRTC() == 0) && this.getOperTC() != 0) {
            // 已完成操作的进度
            int operPercent = this.getOperTCC() * 100 / this.getOperTC();
            // % 当前操作进度
            int curOperPercent = (int) ((operInfo.getOperRTSC() + operInfo.getOperRTFC()) * 100.0 /
                    operInfo.getOperRTC() / this.getOperTC());
            this.percent = operPercent + curOperPercent;
        }
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getRecordTC() {
        return recordTC;
    }

    /**
     * The scheme total accumulates across calls, but the current operation's count is overwritten
     * with this call's value rather than added.
     */
    public void appendRecordTC(int recordTC) {
        // 累计总数
        this.recordTC += recordTC;
        // 当前操作数量 此处给为操作自己记录件数
        this.exceOperInfo.setOperRTC(recordTC);
    }

    public int getRecordTSC() {
        return recordTSC;
    }

    public int getRecordTFC() {
        return recordTFC;
    }

    public int getRecordTFSC() {
        return recordTFSC;
    }

    /**
     * The scheme totals accumulate while the current operation's success and failure counts are
     * replaced by this call's values, so getPercent and the detail text reflect only the latest
     * report.
     */
    public void appendExecRecord(int successCount, int failCount, int failCountSum) {
        // 累计总数
        recordTSC += successCount;
        recordTFC += failCount;
        recordTFSC += failCountSum;
        // 当前操作数量 此处给为操作自己记录件数
        this.exceOperInfo.setOperRTSC(successCount);
        this.exceOperInfo.setOperRTFC(failCount);
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public IntellExceOperInfo getExceOperInfo() {
        return exceOperInfo;
    }

    public void setExceOperInfo(IntellExceOperInfo exceOperInfo) {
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
     * 完成操作计数
     **/
    public void setOperTCC() {
        // Takes no argument and adds one per call, so it should be called once per completed
        // operation; it is the numerator in getPercent.
        this.operTCC++;
    }

    @Override
    public String toString() {
        return "IntellExecInfo{" +
                "schemaId=" + schemaId +
                ", isProgress=" + isProgress +
                ", operTotC=" + operTC +
                ", operComC=" + operTCC +
                ", percent=" + percent +
                ", recordTotC=" + recordTC +
                ", recordSucC=" + recordTSC +
                ", recordFaiC=" + recordTFC +
                ", recordFaiSC=" + recordTFSC +
                ", execDetails='" + execDetails + '\'' +
                ", lastUpdateDate=" + lastUpdateDate +
                '}';
    }
}
