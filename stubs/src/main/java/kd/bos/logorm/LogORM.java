// Stand-in for the Kingdee platform's LogORM: the ORM of the log database. In the stand-in the log entities
// live in the same in-memory store as the business data.
package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(DynamicObject[] objs) {
        DataStore.save(objs);
    }

    /** Writes the values of the objects over the stored objects of the same id. */
    public void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            List<DynamicObject> stored = DataStore.select(obj.getDataEntityType().getName(),
                    new QFilter("id", "=", obj.getPkValue()).toArray());
            if (!stored.isEmpty()) {
                DynamicObject target = stored.get(0);
                target.getValues().putAll(obj.getValues());
                DataStore.save(new DynamicObject[]{target});
            }
        }
    }

    public int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    /**
     * orderBys is ignored in this stub, so rows keep store order; the platform's LogORM sorts the
     * rows by it.
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                         int top) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters);
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    public void insert(java.util.List<DynamicObject> objs) {
        DataStore.save(objs.toArray(new DynamicObject[0]));
    }
}
