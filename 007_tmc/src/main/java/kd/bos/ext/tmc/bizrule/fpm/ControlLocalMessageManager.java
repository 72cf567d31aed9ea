/*
 * Manages per-route local message tables that record control record ids for the
 * eventual-consistency flow. Each route key gets its own table, named TABLE_NAME plus the key,
 * created on first use by initTable. initMap remembers which routes are ready in this process. The
 * public insert, exists and delete methods each call initTable first, then build SQL for that
 * route's table. One lazily created instance is shared through getInstance.
 */
package kd.bos.ext.tmc.bizrule.fpm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

/**
 * @Description 预算本地消息表管理
 */
public class ControlLocalMessageManager {
    /**
     * 单例
     */
    private static ControlLocalMessageManager instance;

    /**
     * Maps a route key to true once its table is confirmed or created. It is process-local, so
     * another process checks the database again on its own first call.
     */
    private final Map<String, Boolean> initMap = new HashMap<>();

    private static final String TABLE_NAME = "t_fpm_ctr_record_";

    /**
     * The first %s is the name checked in KSQL_USERTABLES and the second is the name created.
     * FCREATE_TIME has no default and inserts leave it out, so it stays null.
     */
    private static final String CREATE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')" +
            "CREATE TABLE %s (FID BIGINT DEFAULT 0 NOT NULL," +
            "FENTITYTYPE VARCHAR(100) DEFAULT ' ' NOT NULL," +
            "FCREATE_TIME DATETIME);";

    /**
     * Makes FID the primary key, under the name PK_ plus the upper-cased table name.
     */
    private static final String PK_INDEX_SQL = "EXEC P_ALTERPK 'PK_%s', '%s', 'FID', '1'";

    private static final String INSERT_SQL = "insert into %s(FID, FENTITYTYPE) values(?, ?)";

    /**
     * IN lists are built from the ids as text, e.g. ids 1, 2, 3 give "FID in (1,2,3)".
     */
    private static final String DELETE_SQL = "delete from %s where FID in (%s)";

    private static final String QUERY_SQL = "select fid from %s where FID in (%s)";

    private ControlLocalMessageManager() {

    }

    /**
     * Creates the instance on the first call, checking again under the class lock so that
     * concurrent first callers share one instance.
     */
    public static ControlLocalMessageManager getInstance() {
        if (instance == null) {
            synchronized (ControlLocalMessageManager.class) {
                if (instance == null) {
                    instance = new ControlLocalMessageManager();
                }
            }
        }
        return instance;
    }

    public void initTable(String routeKey) {
        if (routeKey == null) {
            throw new KDBizException("Control local message Table init failed, route key is null.");
        }
        if (!isInit(routeKey)) {
            doInitTable(routeKey);
        }

    }


    public void insertLocalTXRecord(String routeKey, String billType, List<Long> ctrRecordList) {
        // Runs before the empty check, so even an empty call creates the route's table.
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return;
        }
        // Each id becomes one batch row of the form [id, billType].
        List<Object[]> paramList = ctrRecordList.stream().map(o -> new Object[]{o, billType}).collect(Collectors.toList());
        int[] result = DB.executeBatch(DBRoute.of(routeKey), getInsertSql(routeKey), paramList);
        if (result.length < 1) {
            throw new KDBizException("Local message record insert error");
        }
        // count is the number of entries in the batch result, one per row, not the sum of affected
        // rows. So 3 ids must give 3 entries.
        long count = Arrays.stream(result).count();
        if (count != ctrRecordList.size()) {
            throw new KDBizException("Local message record insert error");
        }
    }


    /**
     * Reports presence for each requested id, e.g. [1,2,3] with only 1 and 3 stored gives {1=true,
     * 2=false, 3=true}. Empty or null input gives an empty map, and duplicate ids collapse to one
     * key.
     */
    public Map<Long, Boolean> exists(String routeKey, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return Collections.emptyMap();
        }
        Set<Long> dbIdList = new HashSet<>();
        try (DataSet ds = DB.queryDataSet(ControlLocalMessageManager.class.getName(), DBRoute.of(routeKey),
                getQuerySql(routeKey, ctrRecordList))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dbIdList.add(row.getLong(0));
            }
        }
        Map<Long, Boolean> resultMap = new HashMap<>();
        for (Long recordId : ctrRecordList) {
            resultMap.put(recordId, dbIdList.contains(recordId));
        }
        return resultMap;
    }

    public void deleteLocalTxRecord(String routeKey, List<Long> ctrRecordList) {
        initTable(routeKey);
        if (ctrRecordList == null || ctrRecordList.size() == 0) {
            return;
        }
        DB.execute(DBRoute.of(routeKey), getDeleteSql(routeKey, ctrRecordList), new Object[0]);
    }

    /**
     * Checks again under the lock so that only one thread creates a route's table. The table is
     * created in its own new transaction, apart from the caller's. On failure that transaction
     * rolls back and the route is not marked, so the next call retries.
     */
    private synchronized void doInitTable(String routeKey) {
        if (isInit(routeKey)) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Skips creation when the table exists, but still marks the route ready.
                boolean exists = DB.exitsTable(DBRoute.of(routeKey), getTableName(routeKey));
                if (!exists) {
                    DB.execute(DBRoute.of(routeKey), getCreateSql(routeKey));
                    DB.execute(DBRoute.of(routeKey), getPkIndexSql(routeKey));
                }
                initMap.put(routeKey, Boolean.TRUE);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private String getCreateSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(CREATE_SQL, tableName, tableName);
    }

    private String getPkIndexSql(String routeKey) {
        String tableName = getTableName(routeKey);
        // For route "tmc" this targets table t_fpm_ctr_record_tmc with key name
        // PK_T_FPM_CTR_RECORD_TMC.
        return String.format(PK_INDEX_SQL, tableName.toUpperCase(), tableName);
    }

    private String getInsertSql(String routeKey) {
        String tableName = getTableName(routeKey);
        return String.format(INSERT_SQL, tableName);
    }

    private String getDeleteSql(String routeKey, List<Long> ctrRecordList) {
        return String.format(DELETE_SQL, getTableName(routeKey), getInIdParameter(ctrRecordList));
    }

    private String getQuerySql(String routeKey, List<Long> ctrRecordList) {
        return String.format(QUERY_SQL, getTableName(routeKey), getInIdParameter(ctrRecordList));
    }

    private String getInIdParameter(List<Long> ctrRecordList) {
        return ctrRecordList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }


    private String getTableName(String routeKey) {
        return TABLE_NAME + routeKey;
    }

    private boolean isInit(String routeKey) {
        return initMap.getOrDefault(routeKey, false);
    }

    /**
     * Prints the SQL generated for route "tmc". The getters only format strings and do not touch
     * the database.
     */
    public static void main(String[] args) {
        ControlLocalMessageManager mgr = ControlLocalMessageManager.getInstance();
        System.out.println("CREATE:" + mgr.getCreateSql("tmc"));
        System.out.println("PK_INDEX:" + mgr.getPkIndexSql("tmc"));
        System.out.println("QUERY:" + mgr.getQuerySql("tmc", Arrays.asList(1L, 2L, 3L)));
        System.out.println("DELETE:" + mgr.getDeleteSql("tmc", Arrays.asList(1L, 2L, 3L)));
    }
}
