/*
 * For a business table, keeps a companion table named with the suffix "_fpmsync", created on first
 * use, that holds per-bill status, a version counter and a modify time. Every public data method
 * first calls initTable, then runs SQL on the given route. Rows are inserted with version 1.
 * updateSyncRecords raises the version. syncRecord moves a row only if its status and version
 * still match what the caller read, so a change made in between is kept. One shared instance
 * remembers which tables are already known to exist.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

/**
 * 资金计划ETL同步中间表管理：按单据表建立同步状态表，记录单据的同步状态及操作序列号
 */
public class SyncTableManager {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static SyncTableManager instance;

	/**
	 * Sync table names known to exist. Written only inside the synchronized doInitTable, while
	 * initTable reads it without a lock as a fast path.
	 */
	private final Map<String, Boolean> initMap = new HashMap<>();

	private static final String TABLE_SUFFIX = "_fpmsync";

	/**
	 * FID is the primary key, so inserting an id that already has a row violates the key.
	 */
	private static final String CREATE_SQL = "CREATE TABLE %s (FID BIGINT DEFAULT 0 NOT NULL," +
			"FSTATUS INT DEFAULT 0 NOT NULL," +
			"FVERSION BIGINT DEFAULT 0 NOT NULL," +
			"FMODIFYTIME DATETIME," +
			"PRIMARY KEY (FID))";

	/**
	 * A new row always starts at version 1; the status and time are bound per row.
	 */
	private static final String INSERT_SQL = "insert into %s(FID, FSTATUS, FVERSION, FMODIFYTIME) values(?, ?, 1, ?)";

	/**
	 * The ids are inlined into the IN list as text, while the status and time are bound
	 * parameters.
	 */
	private static final String UPDATE_SQL = "update %s set FSTATUS = ?, FVERSION = FVERSION + 1, FMODIFYTIME = ? where FID in (%s)";

	/**
	 * The condition on both FSTATUS and FVERSION is the guard. If another update raised FVERSION
	 * after the caller read the row, nothing matches and the row is left as it was.
	 */
	private static final String SYNC_SQL = "update %s set FSTATUS = ?, FMODIFYTIME = ? where FID = ? and FSTATUS = ? and FVERSION = ?";

	private static final String QUERY_SQL = "select FID, FSTATUS, FVERSION from %s where FID in (%s)";

	/**
	 * The IN list is filled with a single status value by queryDiscardInfo.
	 */
	private static final String QUERY_STATUS_SQL = "select FID, FSTATUS, FVERSION from %s where FSTATUS in (%s)";

	private SyncTableManager() {

	}

	/**
	 * Checks before and inside the class lock, so only the first caller that finds the field null
	 * creates the instance.
	 */
	public static SyncTableManager getInstance() {
		if (instance == null) {
			synchronized (SyncTableManager.class) {
				if (instance == null) {
					instance = new SyncTableManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A null route or table name throws KDBizException. Table creation is attempted only while the
	 * name is not yet recorded.
	 */
	public void initTable(String routeKey, String tableName) {
		if (routeKey == null || tableName == null) {
			throw new KDBizException("Sync data table init failed, route key or table is null.");
		}
		if (!initMap.getOrDefault(getSyncTableName(tableName), false)) {
			doInitTable(routeKey, tableName);
		}
	}

	/**
	 * A null or empty idList returns an empty list without querying, but only after the table has
	 * been ensured.
	 */
	public List<SyncData> querySyncData(String routeKey, String tableName, List<Long> idList) {
		initTable(routeKey, tableName);
		if (idList == null || idList.isEmpty()) {
			return new ArrayList<>(0);
		}
		return query(routeKey, String.format(QUERY_SQL, getSyncTableName(tableName), getInIdParameter(idList)));
	}

	/**
	 * 待废弃的同步记录
	 */
	public List<SyncData> queryDiscardInfo(String routeKey, String tableName) {
		initTable(routeKey, tableName);
		return query(routeKey, String.format(QUERY_STATUS_SQL, getSyncTableName(tableName), FpmETLSyncDataConst.STATUS_WAIT_DISCARD));
	}

	/**
	 * 存在废弃记录（待废弃、已废弃）的单据id
	 */
	public List<Long> queryDiscardId(String routeKey, String tableName, List<Long> idList) {
		// Filters in memory after the query, so ids with no sync row never appear in the result.
		return querySyncData(routeKey, tableName, idList).stream()
				.filter(o -> o.getStatus() == FpmETLSyncDataConst.STATUS_WAIT_DISCARD || o.getStatus() == FpmETLSyncDataConst.STATUS_DISCARD)
				.map(SyncData::getId).collect(Collectors.toList());
	}

	/**
	 * idList must be non-null. Duplicate ids are removed by distinct, and an empty list runs an
	 * empty batch.
	 */
	public void insertSyncRecords(String routeKey, String tableName, int status, List<Long> idList) {
		initTable(routeKey, tableName);
		Date now = new Date();
		List<Object[]> paramList = idList.stream().distinct().map(o -> new Object[]{o, status, now}).collect(Collectors.toList());
		DB.executeBatch(DBRoute.of(routeKey), String.format(INSERT_SQL, getSyncTableName(tableName)), paramList);
	}

	/**
	 * 更新同步状态，操作序列号加一
	 */
	public void updateSyncRecords(String routeKey, String tableName, List<Long> idList, int status) {
		initTable(routeKey, tableName);
		// Returns before any SQL when there are no ids; the table is still ensured first.
		if (idList == null || idList.isEmpty()) {
			return;
		}
		// One statement updates all listed ids. Each matched row gets the new status and its
		// version plus one; ids with no row are ignored.
		DB.execute(DBRoute.of(routeKey), String.format(UPDATE_SQL, getSyncTableName(tableName), getInIdParameter(idList)),
				new Object[]{status, new Date()});
	}

	/**
	 * 按操作序列号将同步状态由 statusBefore 改为 statusAfter，同步期间已被修改的记录不变
	 */
	public void syncRecord(String routeKey, String tableName, List<SyncData> dataList, int statusBefore, int statusAfter) {
		initTable(routeKey, tableName);
		Date now = new Date();
		// Each record supplies its own id and the version it was read with. A record read at
		// version 3 is updated only if FVERSION is still 3 and FSTATUS equals statusBefore. The
		// version is not raised here.
		List<Object[]> paramList = dataList.stream()
				.map(o -> new Object[]{statusAfter, now, o.getId(), statusBefore, o.getVersion()}).collect(Collectors.toList());
		DB.executeBatch(DBRoute.of(routeKey), String.format(SYNC_SQL, getSyncTableName(tableName)), paramList);
	}

	private List<SyncData> query(String routeKey, String sql) {
		List<SyncData> syncDataList = new ArrayList<>(8);
		// The DataSet is closed by try-with-resources; the class name is passed as the query's
		// algo key.
		try (DataSet ds = DB.queryDataSet(SyncTableManager.class.getName(), DBRoute.of(routeKey), sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				syncDataList.add(new SyncData(row.getLong("FID"), row.getInteger("FSTATUS"), row.getLong("FVERSION")));
			}
		}
		return syncDataList;
	}

	/**
	 * Synchronized, and it rechecks the map, so concurrent first calls on one JVM try to create
	 * the table only once.
	 */
	private synchronized void doInitTable(String routeKey, String tableName) {
		String syncTableName = getSyncTableName(tableName);
		if (initMap.getOrDefault(syncTableName, false)) {
			return;
		}
		// Runs in its own new transaction, apart from any caller transaction. On failure that
		// transaction is marked for rollback, the exception is rethrown, and the name stays
		// unrecorded, so the next call tries again.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!DB.exitsTable(DBRoute.of(routeKey), syncTableName)) {
					DB.execute(DBRoute.of(routeKey), String.format(CREATE_SQL, syncTableName));
				}
				initMap.put(syncTableName, Boolean.TRUE);
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private String getInIdParameter(List<Long> idList) {
		// For example, [1, 2, 3] becomes "1,2,3".
		return idList.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	private String getSyncTableName(String tableName) {
		return tableName + TABLE_SUFFIX;
	}
}
