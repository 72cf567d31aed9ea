/*
 * Carries the request for executing a set of check items: application, sub-application code,
 * organization, period, the ids of the items to run and an operation id. The six-argument
 * constructor refuses a missing period, while the no-argument constructor and setters apply no
 * check, so a bean-built instance can hold a null period. Period start and end dates are never
 * filled by a constructor and must be set separately. toString renders the whole object as JSON
 * and can throw.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class CheckItemExecutionParam implements Serializable {
    /**
     * Static, so it is not part of the serialized state.
     */
    private static Log logger = LogFactory.getLog(CheckItemExecutionParam.class);
    private static final long serialVersionUID = 1L;

    private String bizAppId;

    private String subBizAppCode;

    private Long orgId;

    private Long periodId;

    private Date periodStartDate;

    private Date periodEndDate;

    private List<Long> checkItemIds;

    private String operationId;

    public CheckItemExecutionParam() {
    }

    /**
     * The period check applies only here; the setters and the no-argument constructor accept any
     * value.
     */
    public CheckItemExecutionParam(String bizAppId, String subBizAppCode, Long orgId, Long periodId, List<Long> checkItemIds, String operationId) {
        // The null test runs first so that comparing with 0L cannot unbox a null Long; a period id
        // of 0 is treated the same as no period.
        if(periodId == null || periodId == 0L) {
            throw new KDBizException(ResManager.loadKDString("当前期间不存在，检查项无法执行", "CheckItemExecutionParam_0", "bos-ext-fi"));
        }
        this.bizAppId = bizAppId;
        this.subBizAppCode = subBizAppCode;
        this.orgId = orgId;
        this.periodId = periodId;
        this.checkItemIds = checkItemIds;
        this.operationId = operationId;
    }

    @Override
    public String toString() {
        try {
            // Any serialization failure is logged and rethrown as a KDException with systemError,
            // so toString can throw instead of returning text.
            return JSONUtils.toString(this);
        }catch (Exception e){
            logger.error(e.getMessage(),e);
            throw new KDException(BosErrorCode.systemError,e);
        }
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSubBizAppCode() {
        return subBizAppCode;
    }

    public void setSubBizAppCode(String subBizAppCode) {
        this.subBizAppCode = subBizAppCode;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<Long> getCheckItemIds() {
        return checkItemIds;
    }

    public void setCheckItemIds(List<Long> checkItemIds) {
        this.checkItemIds = checkItemIds;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }
}
