// Stand-in for the Kingdee platform's QuerySelectField: a field that a query object returns, by alias.
package kd.bos.entity.mulentities;

public class QuerySelectField {

    private String alias;

    private String displayName;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
