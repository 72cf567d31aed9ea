/*
 * Mutable holder describing one table to process: its database route, table name, the columns
 * whose values hold organizations, and the primary keys of preset rows. The setters store the
 * given sets as they are, so caller and holder share one collection instance.
 */
package kd.bos.ext.ssc.upgrade;

import java.util.Set;

public class UpgradeOrgInfo {
    /**
     * 数据库路由
     */
    private String dbRoute;
    /**
     * 表名
     */
    private String table;
    /**
     * 转换组织字段的列名
     */
    private Set<String> orgFields;
    /**
     * 预置数据的pk
     */
    private Set<Long> dataIds;

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Set<String> getOrgFields() {
        return orgFields;
    }

    public void setOrgFields(Set<String> upgradeOrgFields) {
        this.orgFields = upgradeOrgFields;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
    }
}
