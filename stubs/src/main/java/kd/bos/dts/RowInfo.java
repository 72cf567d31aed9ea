// Stand-in for the Kingdee platform's RowInfo: one change row that the data-sync (DTS) host hands to a mapper.
package kd.bos.dts;

public class RowInfo {

    private final String table;

    private final String type;

    private final String entityNumber;

    private final Object keyObject;

    public RowInfo(String table, String type, String entityNumber, Object keyObject) {
        this.table = table;
        this.type = type;
        this.entityNumber = entityNumber;
        this.keyObject = keyObject;
    }

    public String getTable() {
        return table;
    }

    public String getType() {
        return type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getKeyObject() {
        return keyObject;
    }
}
