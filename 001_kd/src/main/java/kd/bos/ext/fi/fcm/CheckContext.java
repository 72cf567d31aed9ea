/*
 * Carries the organization, business application, sub-application, period id and period date range
 * that a check run is evaluated against, plus an optional map of plugin-defined parameters. The
 * constructor fills every field except the plugin parameters, which stay null until
 * setPluginDefineParams is called. toSpiContext copies the six constructor values into the SDK
 * extension-point context of the same simple name, so code behind that extension point receives
 * the period and organization but not the plugin parameters.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class CheckContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private String bizAppId;
    private String subBizAppId;
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;
    /**
     * Not set by the constructor and not included in toString or toSpiContext; only
     * setPluginDefineParams assigns it.
     */
    private Map<String, Object> pluginDefineParams;

    public CheckContext(Long orgId, String bizAppId, String subBizAppId, Long periodId, Date periodStartDate, Date periodEndDate) {
        this.orgId = orgId;
        this.bizAppId = bizAppId;
        this.subBizAppId = subBizAppId;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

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

    public String getSubBizAppId() {
        return subBizAppId;
    }

    public void setSubBizAppId(String subBizAppId) {
        this.subBizAppId = subBizAppId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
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

    @Override
    public String toString() {
        return "CheckContext{" +
                "orgId=" + orgId +
                ", bizAppId='" + bizAppId + '\'' +
                ", subBizAppId='" + subBizAppId + '\'' +
                ", periodId=" + periodId +
                ", periodStartDate=" + periodStartDate +
                ", periodEndDate=" + periodEndDate +
                '}';
    }

    /**
     * Declared final, so subclasses cannot change how the plugin parameters are read.
     */
    public final Map<String, Object> getPluginDefineParams() {
        return pluginDefineParams;
    }

    public void setPluginDefineParams(Map<String, Object> pluginDefineParams) {
        this.pluginDefineParams = pluginDefineParams;
    }

    /**
     * The SDK type is written with its full package name because its simple name matches this
     * class; the Date arguments are the same objects held here.
     */
    public kd.sdk.fi.fcm.extpoint.checkitem.CheckContext toSpiContext() {
        return new kd.sdk.fi.fcm.extpoint.checkitem.CheckContext(orgId, bizAppId, subBizAppId, periodId, periodStartDate, periodEndDate);
    }
}
