/*
 * Derives a table name by prefixing the entity number, e.g. "x" becomes "fah_e_x".
 */
package kd.bos.ext.fi.ai.v2.fah;

/**
 * 数据模型DAO
 */
public class DataModelDaoImpl  {
    public static String getTableName(String entityNumber){
       return "fah_e_" + entityNumber;
    }
}
