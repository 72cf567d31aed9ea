/*
 * Thin wrapper over LogORM for log-database reads and writes. It adds start/limit paging on top of
 * queries that LogORM returns sorted by id and capped in size.
 */
package kd.fi.iep.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

/**
 * 日志库（LogORM）查询，按 limit、start 分页
 */
public class LogORMHelper {

    private LogORMHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        // Fetches start + limit rows ordered by id, then keeps those from index start onward. E.g.
        // start 20 and limit 10 fetch 30 rows and return rows 20–29; 20 rows or fewer give an
        // empty page.
        DynamicObjectCollection rows = LogORM.create().query(entityName, selectFields, filters, "id", start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int i = start; i < rows.size(); i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        // Returns the cursor after skipping the first start rows, so it yields at most limit rows.
        DataSet rows = LogORM.create().queryDataSet(LogORMHelper.class.getName(), entityName, selectFields, filters, "id", start + limit);
        for (int i = 0; i < start && rows.hasNext(); i++) {
            rows.next();
        }
        return rows;
    }

    public static void insert(DynamicObject[] objs) {
        LogORM.create().insert(objs);
    }

    public static void update(DynamicObject[] objs) {
        LogORM.create().update(objs);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return LogORM.create().delete(entityName, filters);
    }
}
