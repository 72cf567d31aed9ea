/*
 * Holds one task row of a schedule scheme together with its run state: ids that link it to the
 * summary and operation logs, the business entity and operation to run, batching options, and
 * running counters. Instances sort by seq, so a list of tasks can be ordered before it runs. The
 * success and failure counters add up through synchronized setters, so several batches can report
 * into the same object, while the record count is simply overwritten. The parameter JSON is kept
 * as text and parsed on each read.
 */
package kd.bos.ext.tmc.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.enums.ScheduleExecuteType;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 调度方案的一个任务（方案分录 taskentry 一行）及其执行情况
 */
public class ScheduleExceOperInfo implements Serializable, Comparable<ScheduleExceOperInfo> {

    private static final long serialVersionUID = 1L;

    private Long schemaId;
    /** 方案执行汇总日志id */
    private long sumLogId;
    /** 操作执行汇总日志id */
    private long operLogId;
    /** 任务分录id */
    private long taskId;
    /** 任务类型：operation 操作，job 扩展任务 */
    private String taskType;
    private String appId;
    /** 业务实体标识 */
    private String bussiness;
    /** 操作标识 */
    private String oper;
    private String operName;
    /**
     * Transient, so the filter is not serialized and a deserialized copy holds null here.
     */
    private transient QFilter datafilter;
    private ScheduleExecuteType executeType;
    private ScheduleExecuteStatus executeStatus;
    private String execDetails;
    private Long creatorId;
    private Long infoReceiver;
    /** 操作参数（json） */
    private String params;
    private Integer seq;
    /** 逐单执行 */
    private boolean issingle;
    /** 一次事务处理单据数 */
    private int eachbatchsize;
    /** 本操作获取的记录数、成功数、失败数 */
    private int operRTC;
    private int operRTSC;
    private int operRTFC;
    /**
     * Stop request flag for this task, read through isStopRuning.
     */
    private boolean stopRuning;

    /**
     * Orders by seq and counts a null seq as 0; for example, seq null against seq 2 gives a
     * negative result, so the null task sorts first.
     */
    @Override
    public int compareTo(ScheduleExceOperInfo other) {
        return Integer.compare(seq == null ? 0 : seq, other.seq == null ? 0 : other.seq);
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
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

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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

    public ScheduleExecuteType getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ScheduleExecuteType executeType) {
        this.executeType = executeType;
    }

    public ScheduleExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ScheduleExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getInfoReceiver() {
        return infoReceiver;
    }

    public void setInfoReceiver(Long infoReceiver) {
        this.infoReceiver = infoReceiver;
    }

    /**
     * Parses the stored text on every call and returns a new object each time; null or empty text
     * gives null, so callers check for that before reading keys.
     */
    public JSONObject getParams() {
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

    public int getOperRTC() {
        return operRTC;
    }

    /**
     * Plain overwrite, unlike the success and failure counters below.
     */
    public void setOperRTC(int operRTC) {
        this.operRTC = operRTC;
    }

    public int getOperRTSC() {
        return operRTSC;
    }

    /** 追加本批次成功数 */
    public synchronized void setOperRTSC(int operRTSC) {
        this.operRTSC += operRTSC;
    }

    public int getOperRTFC() {
        return operRTFC;
    }

    /** 追加本批次失败数 */
    public synchronized void setOperRTFC(int operRTFC) {
        this.operRTFC += operRTFC;
    }

    public boolean isStopRuning() {
        return stopRuning;
    }

    public void setStopRuning(boolean stopRuning) {
        this.stopRuning = stopRuning;
    }
}
