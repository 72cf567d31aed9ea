/*
 * Builds parameterised insert, delete and update statements for a table, and runs lists of
 * parameter rows through DB.executeBatch in chunks of at most 8000. iniSqlStrs and iniSqlValues
 * fill maps under the same three keys. A caller can therefore pair each statement with its rows by
 * key, as DuplicatePushCheckService.saveTable does.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

/**
 *  sql拼装、执行辅助工具
 */
public class SqlUtil {
    public static final String INSERT = "insert";
    public static final String DELETE = "delete";
    public static final String UPDATE = "update";
    /**
     * 批量执行时每批的数据条数
     */
    private static final int sqlBatch = 8000;
    private static final Log log = LogFactory.getLog(SqlUtil.class);

    public static Map<String, String> iniSqlStrs(String tableName, List<String> updateFields,
        List<String> updateWhereFields, List<String> deleteWhereFields, List<String> insertFields){
        Map<String, String> returns = new HashMap<>(16);
        returns.put(INSERT, getInsertSql(tableName, insertFields));
        returns.put(DELETE, getDeleteSql(tableName, deleteWhereFields));
        returns.put(UPDATE, getUpdateSql(tableName, updateFields, updateWhereFields));
        return returns;
    }
    public static Map<String, List<Object[]>> iniSqlValues(){
        Map<String, List<Object[]>> sqlValues = new HashMap<>(16);
        List<Object[]> insertSqlList = new ArrayList<>(16);
        List<Object[]> deleteSqlList = new ArrayList<>(16);
        List<Object[]> updateSqlList = new ArrayList<>(16);
        // The literals match the INSERT, DELETE and UPDATE constants, so these lists line up with
        // the statements from iniSqlStrs.
        sqlValues.put("insert", insertSqlList);
        sqlValues.put("delete", deleteSqlList);
        sqlValues.put("update", updateSqlList);

        return sqlValues;
    }



    /**
     * sql语句部分生成
     * @param table
     * @param fields
     * @return
     */
    private static String getInsertSql(String table, List<String> fields){
        String fieldstr = StringUtils.join(fields.toArray(), ",");
        List<String> values = new ArrayList<>(fields.size());
        // Adds one placeholder per field; fields A and B give "insert into T (A,B)  values (? ,
        // ?)".
        fields.forEach(e->values.add("?"));
        return StringUtils.join(new String[]{"insert into ", table, " (",fieldstr,")  values (",StringUtils.join(values.toArray()," , "),")"});
    }
    private static String getUpdateSql(String table, List<String> updateFields, List<String> whereFields){
        // Update fields and where fields are joined exactly as given, so each entry must already
        // contain its "= ?" part.
        String values = StringUtils.join(updateFields.toArray(), " , ");
        String conditions = StringUtils.join(whereFields.toArray(), " and ");
        return StringUtils.join(new String[]{"update ", table, " set ",values," where", conditions});
    }
    private static String getDeleteSql(String table, List<String> whereFields){
        return StringUtils.join(new String[]{"delete from ", table, " where ",StringUtils.join(whereFields.toArray(), " and ")});
    }

    public static void saveTableBatch(String targetBillType, String sql, List<Object[]> sqlList) {

        // A null or empty list returns before the route is resolved.
        if(CollectionUtils.isEmpty(sqlList)  || sqlList.size()==0)return;
        DBRoute route = TableUtil.getDBRoute(targetBillType);
        //数据分批存入
        if(!sqlList.isEmpty() && sqlList.size()>0){
            int fetchSize = sqlBatch;
            // With 20000 rows, batches run at positions 0, 8000 and 16000, the last one shrinking
            // to 4000. At position 20000 the size drops to 0, nothing executes, and the fetchSize
            // test ends the loop.
            for( int pos = 0 ;pos<=sqlList.size() && fetchSize >0 ; pos+=fetchSize ){
                if(fetchSize>sqlList.size() - pos){
                    fetchSize = sqlList.size() - pos;
                }
                if(fetchSize>0) {
                    DB.executeBatch(route, sql, sqlList.subList(pos, pos + fetchSize));
                }
            }
        }
    }


}
