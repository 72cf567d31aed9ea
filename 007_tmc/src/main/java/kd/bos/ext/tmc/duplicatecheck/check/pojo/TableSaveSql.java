/*
 * Plain holder for one table name and two string-keyed maps, one of SQL text and one of
 * Object-array lists; it has no logic, and its setters keep the maps they are given.
 */
package kd.bos.ext.tmc.duplicatecheck.check.pojo;

import java.util.List;
import java.util.Map;

public class TableSaveSql {

    private String table;

    private Map<String, String> strSqls;

    private Map<String, List<Object[]>> strValues;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Map<String, String> getStrSqls() {
        return strSqls;
    }

    public void setStrSqls(Map<String, String> strSqls) {
        this.strSqls = strSqls;
    }

    public Map<String, List<Object[]>> getStrValues() {
        return strValues;
    }

    public void setStrValues(Map<String, List<Object[]>> strValues) {
        this.strValues = strValues;
    }
}
