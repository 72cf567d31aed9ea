// Stand-in for the Kingdee platform's OrgProp: a field that refers to an org, in an org view scheme.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private String orgViewScheme;

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getOrgViewScheme() {
        return orgViewScheme;
    }

    public void setOrgViewScheme(String orgViewScheme) {
        this.orgViewScheme = orgViewScheme;
    }
}
