/*
 * Carries one business operation of an accounting schema through its execution. It holds the
 * schema, app, entity and operation identity. It also holds configuration such as filter, retry
 * strategy, stop window, batch size and grouping, plus runtime counters and failed bill ids.
 * Instances sort by seq to fix the run order, and getHash keys preset filters by entity and
 * operation. Success and failure counts accumulate across batches through synchronized setters,
 * while the failed-bill set is shared by reference with callers.
 */
package kd.fi.iep.info;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.enums.FailRetryStrategy;

/**
 * 智能核算方案的一个业务操作（方案分录 operationentry 一行）及其执行情况
 */
public class IntellExceOperInfo implements Serializable, Comparable<IntellExceOperInfo> {

    private static final long serialVersionUID = 1L;

    private Long schemaId;
    private String schemaNumber;
    private String schemaName;
    /** 方案执行汇总日志id */
    private long sumLogId;
    /** 操作执行汇总日志id */
    private long operLogId;
    private String appId;
    private String appNumber;
    private String appName;
    /** 业务实体标识 */
    private String bussiness;
    /** 操作标识 */
    private String oper;
    private String operName;
    /**
     * Transient, so it is not serialized and is null in a deserialized copy.
     */
    private transient QFilter datafilter;
    /**
     * Starts at ALWAYS; the setter accepts the stored string code and maps it through
     * FailRetryStrategy.of.
     */
    private FailRetryStrategy failRetryStrategy = FailRetryStrategy.ALWAYS;
    private ExecuteType executeType;
    private ExecuteStatus executeStatus;
    private String execDetails;
    /**
     * Stop window bounds in seconds since midnight, compared by IntellExecuteUtil with the current
     * second of the day; if either is null, no window applies.
     */
    private Integer stopStartTime;
    private Integer stopEndTime;
    private Long creatorId;
    private String creatorName;
    /** 操作参数（json） */
    private String params;
    private Integer seq;
    /** 逐单执行 */
    private boolean issingle;
    /** 一次事务处理单据数 */
    private int eachbatchsize;
    /** 分组字段，逗号分隔 */
    private String groupbyscoll;
    /** 本操作获取的记录数、成功数、失败数 */
    private int operRTC;
    /**
     * Success and failure counts; their setters add to the current value instead of replacing it.
     */
    private int operRTSC;
    private int operRTFC;
    /** 已有失败执行记录的单据id */
    private final Set<Object> failSrcBillIds = new HashSet<>(16);
    private boolean stopRuning;

    /**
     * 业务实体与操作的标识，预置过滤条件按此匹配
     */
    public int getHash() {
        // The same entity and operation always give the same value, but different pairs can
        // collide, so this is a lookup key rather than an identity.
        return Objects.hash(bussiness, oper);
    }

    @Override
    public int compareTo(IntellExceOperInfo other) {
        // Ascending by seq with null treated as 0, so an unset seq sorts with seq 0, and equal
        // seqs compare as equal.
        return Integer.compare(seq == null ? 0 : seq, other.seq == null ? 0 : other.seq);
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public long getSumLogId() {
        return sumLogId;
    }

    public void setSumLogId(long sumLogId) {
        this.sumLogId = sumLogId;
    }

    public long getOperLogId() {
        return operLogId;
    }

    public void setOperLogId(long operLogId) {
        this.operLogId = operLogId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBussiness() {
        return bussiness;
    }

    public void setBussiness(String bussiness) {
        this.bussiness = bussiness;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public QFilter getDatafilter() {
        return datafilter;
    }

    public void setDatafilter(QFilter datafilter) {
        this.datafilter = datafilter;
    }

    public FailRetryStrategy getFailRetryStrategy() {
        return failRetryStrategy;
    }

    public void setFailRetryStrategy(String failRetryStrategy) {
        // A null or unknown code becomes ALWAYS.
        this.failRetryStrategy = FailRetryStrategy.of(failRetryStrategy);
    }

    public ExecuteType getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ExecuteType executeType) {
        this.executeType = executeType;
    }

    public ExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public Integer getStopStartTime() {
        return stopStartTime;
    }

    public void setStopStartTime(Integer stopStartTime) {
        this.stopStartTime = stopStartTime;
    }

    public Integer getStopEndTime() {
        return stopEndTime;
    }

    public void setStopEndTime(Integer stopEndTime) {
        this.stopEndTime = stopEndTime;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    /**
     * 操作参数，未设置时为 null
     */
    public JSONObject getParams() {
        // Parses the stored JSON text on every call, so each call returns a new object and edits
        // to it are not kept; null or empty text gives null.
        return StringUtils.isEmpty(params) ? null : JSONObject.parseObject(params);
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public boolean isSingle() {
        return issingle;
    }

    public void setIssingle(boolean issingle) {
        this.issingle = issingle;
    }

    public int getEachbatchsize() {
        return eachbatchsize;
    }

    public void setEachbatchsize(int eachbatchsize) {
        this.eachbatchsize = eachbatchsize;
    }

    public String getGroupbyscoll() {
        return groupbyscoll;
    }

    public void setGroupbyscoll(String groupbyscoll) {
        this.groupbyscoll = groupbyscoll;
    }

    public int getOperRTC() {
        return operRTC;
    }

    /**
     * Replaces the fetched count, unlike the success and failure setters.
     */
    public void setOperRTC(int operRTC) {
        this.operRTC = operRTC;
    }

    public int getOperRTSC() {
        return operRTSC;
    }

    /**
     * 累计本操作的成功记录数（每批执行后调用）
     */
    public synchronized void setOperRTSC(int operRTSC) {
        // Adds rather than sets: calls with 5 then 3 leave 8. It is synchronized, so concurrent
        // batches each add their count.
        this.operRTSC += operRTSC;
    }

    public int getOperRTFC() {
        return operRTFC;
    }

    /**
     * 累计本操作的失败记录数（每批执行后调用）
     */
    public synchronized void setOperRTFC(int operRTFC) {
        // Accumulates the same way as the success count.
        this.operRTFC += operRTFC;
    }

    public Set<Object> getFailSrcBillIds() {
        // Returns the live set, so changes a caller makes show up here.
        return failSrcBillIds;
    }

    public void addFilSrcBillId(Set<Object> failSrcBillIds) {
        // Merges the ids, with duplicates collapsing in the set; a null argument makes addAll
        // throw.
        this.failSrcBillIds.addAll(failSrcBillIds);
    }

    public boolean isStopRuning() {
        return stopRuning;
    }

    public void setStopRuning(boolean stopRuning) {
        this.stopRuning = stopRuning;
    }
}
