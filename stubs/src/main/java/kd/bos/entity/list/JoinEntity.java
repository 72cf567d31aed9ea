// Stand-in for the Kingdee platform's JoinEntity: an entity joined to a query object, by its property and the foreign key of the main entity.
package kd.bos.entity.list;

public class JoinEntity {

    private String entityName;

    private String alias;

    private String property;

    private String fkProperty;

    private String displayName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getFKProperty() {
        return fkProperty;
    }

    public void setFKProperty(String fkProperty) {
        this.fkProperty = fkProperty;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
