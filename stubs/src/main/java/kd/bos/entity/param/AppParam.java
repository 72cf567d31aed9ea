// Stand-in for the Kingdee platform's AppParam: which app's parameters, of which view type, org and book.
package kd.bos.entity.param;

public class AppParam {

    private final String appId;

    private final String viewType;

    private final Long orgId;

    private final Long actBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
