// Stand-in for the Kingdee platform's MainOrgProp: the field of a bill's or base data's main organization.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {

    public MainOrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
