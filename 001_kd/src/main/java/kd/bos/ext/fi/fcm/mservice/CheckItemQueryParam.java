/*
 * Carries the filter for looking up check items: organization, application, sub-application code
 * and an optional effectiveness flag. Every field starts null and is set only through setters.
 * toString serializes the object to JSON and converts any failure into an exception.
 */
package kd.bos.ext.fi.fcm.mservice;

import java.io.Serializable;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class CheckItemQueryParam implements Serializable {
    private static Log logger = LogFactory.getLog(CheckItemQueryParam.class);
    private static final long serialVersionUID = 1L;
    private Long orgId;

    private String bizAppId;

    private String subbizAppCode;

    /**
     * Boxed so that null can mean no effectiveness filter, as distinct from true or false.
     */
    private Boolean isEffective;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSubbizAppCode() {
        return subbizAppCode;
    }

    public void setSubbizAppCode(String subbizAppCode) {
        this.subbizAppCode = subbizAppCode;
    }

    /**
     * The accessors are named getEffective and setEffective, so bean tools see the property as
     * effective, not isEffective.
     */
    public Boolean getEffective() {
        return isEffective;
    }

    public void setEffective(Boolean effective) {
        isEffective = effective;
    }

    @Override
    public String toString() {
        try {
            // A serialization failure is logged and rethrown as a KDException with systemError
            // rather than returning text.
            return JSONUtils.toString(this);
        }catch (Exception e){
            logger.error(e.getMessage(),e);
            throw new KDException(BosErrorCode.systemError,e);
        }
    }
}
