/*
 * Serializable result bean carrying a status code, an overall error message, per-bill error
 * messages keyed by bill id, and the ids of control records that succeeded. Every field starts
 * null until its setter is called.
 */
package kd.bos.ext.tmc.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @Description 预算控制服务返回结果
 */
public class ControlResult implements Serializable {

    /**
     * An explicit version, so Java serialization does not derive one from the class structure.
     */
    private static final long serialVersionUID = 1L;
    /* 执行结果状态 */
    private ResultCode code;
    /* 失败时的异常信息 */
    private String errMsg;
    /* 单据id与失败信息 */
    private Map<Long, String> errIdMsgInfo;
    /* 执行成功的控制记录id */
    private List<Long> successIdList;

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Map<Long, String> getErrIdMsgInfo() {
        return errIdMsgInfo;
    }

    public void setErrIdMsgInfo(Map<Long, String> errIdMsgInfo) {
        this.errIdMsgInfo = errIdMsgInfo;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }
}
