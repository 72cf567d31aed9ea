// Stand-in for the Kingdee platform's AppParam: which app's parameters, of which view type, org and book.
package kd.bos.entity.param;

/**
 * Holds app, view type, org and book ids; org and book ids are constructor-only.
 */
public class AppParam {

    private String appId;

    private String viewType;

    private Long orgId;

    private Long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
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
