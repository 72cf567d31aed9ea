/*
 * Mutable data holder for one result record of a model call: a task id, an error code and message,
 * a sequence number, stream and end flags, the returned value text and reference information as a
 * string. Its no-argument constructor and setters let it be filled field by field, while the
 * eight-argument constructor sets everything at once. No field is validated.
 */
package kd.bos.ext.ai.gai.vo;

/**
 * 存储的数据
 *
 */
public class APILLMData {

    private String taskId;

    private String errCode;

    private String errMsg;

    /**
     * Stays 0 when the no-argument constructor is used and setSeqNo is never called.
     */
    private long seqNo;

    /**
     * Like isEnd, this is false until set, because Java defaults boolean fields to false.
     */
    private boolean  isStream;

    private boolean isEnd;

    private String llmValue;

    private String referenceInfos;


    public APILLMData() {
    }

    /**
     * Assigns each argument directly, with no null or range checks, so null strings are kept as
     * given.
     */
    public APILLMData(String taskId, String errCode, String errMsg, long seqNo, boolean isStream, boolean isEnd, String llmValue, String referenceInfos) {
        this.taskId = taskId;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.seqNo = seqNo;
        this.isStream = isStream;
        this.isEnd = isEnd;
        this.llmValue = llmValue;
        this.referenceInfos = referenceInfos;
    }

    public String getReferenceInfos() {
        return referenceInfos;
    }

    public void setReferenceInfos(String referenceInfos) {
        this.referenceInfos = referenceInfos;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    public boolean isStream() {
        return isStream;
    }

    /**
     * The getter is isStream(), so bean tools see the property as "stream", not "isStream"; the
     * same holds for "end".
     */
    public void setStream(boolean stream) {
        isStream = stream;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }
}
