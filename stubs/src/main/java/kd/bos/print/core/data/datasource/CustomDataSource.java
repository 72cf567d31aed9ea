// Stand-in for the Kingdee platform's CustomDataSource: a custom data source of a print template: its name, the
// fields it queries and the main data row it belongs to.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CustomDataSource {

    private final String dsName;

    private final DataRowSet mainDataRow;

    private final List<String> queryField = new ArrayList<>();

    public CustomDataSource(String dsName, DataRowSet mainDataRow) {
        this.dsName = dsName;
        this.mainDataRow = mainDataRow;
    }

    public String getDsName() {
        return dsName;
    }

    public DataRowSet getMainDataRow() {
        return mainDataRow;
    }

    public List<String> getQueryField() {
        return queryField;
    }
}
