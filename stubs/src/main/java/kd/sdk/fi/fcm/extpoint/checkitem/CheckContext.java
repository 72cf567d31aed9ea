// Stand-in for the Kingdee platform SDK's CheckContext: the org, app and period an SDK check item plug-in checks.
package kd.sdk.fi.fcm.extpoint.checkitem;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class CheckContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long orgId;

    private final String bizAppId;

    private final String subBizAppId;

    private final Long periodId;

    private final Date periodStartDate;

    private final Date periodEndDate;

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

    public Long getPeriodId() {
        return periodId;
    }

    public Map<String, Object> getPluginDefineParams() {
        return pluginDefineParams;
    }

    public void setPluginDefineParams(Map<String, Object> pluginDefineParams) {
        this.pluginDefineParams = pluginDefineParams;
    }
}
