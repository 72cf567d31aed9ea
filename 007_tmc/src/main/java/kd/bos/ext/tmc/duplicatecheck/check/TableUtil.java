/*
 * Resolves and lazily creates the duplicate-check tables that belong to a target bill type's
 * business application. getTable maps a TableTypeEnum to a table name and probes the bill type's
 * database route for it. When the table is missing, it builds the head, entry and detail tables
 * together in one new transaction, then registers the head table name through an EC global
 * session. The shared set table has a fixed name and is treated as already present, so it is never
 * created here. Table and index names come from the bill type's application number, which is read
 * from entity metadata each time it is needed.
 */
package kd.bos.ext.tmc.duplicatecheck.check;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 防重表工具类
 */
public class TableUtil {
    /**
     * Receives the DDL failure from createTable before that failure is replaced by a business
     * exception.
     */
    protected static final Log logger = LogFactory.getLog(TableUtil.class);
    /**
     * Returns the name for the requested kind, creating tables first when needed. A missing head,
     * entry or detail table creates all three, not only the requested one, and a blank name skips
     * both probe and creation.
     */
    public static String getTable(String targetBillType, TableTypeEnum tableType) {
        String table = getTableName(targetBillType,tableType);
        DBRoute route = getDBRoute(targetBillType);
        if(StringUtils.isNotBlank(table) && !isExistTable(route, table)) {
            // Creation runs only when the probe fails, so each later call for an existing app
            // table costs one probe query.
            createTable(route, targetBillType);
        }
        return table;
    }

    private static String getTableName(String targetBillType, TableTypeEnum tableType) {
        switch(tableType) {
            case SET:
                // The set table name is the same for every bill type, so targetBillType is not
                // read for SET.
                return StringUtils.join(new String[] { "T_CAS_DUPLICATESET" });
            case HEAD:
                // For a bill type whose application number is "ar", HEAD yields
                // T_AR_DUPLICATEHEAD; the upper-casing uses the JVM default locale.
                return String.format("T_%1$s_DUPLICATEHEAD", getAppNum(targetBillType).toUpperCase(Locale.getDefault()));
            case ENTRY:
                return String.format("T_%1$s_DUPLICATEENTRY", getAppNum(targetBillType).toUpperCase(Locale.getDefault()));
            case DETAIL:
                return String.format("T_%1$s_DUPLICATEDETAIL", getAppNum(targetBillType).toUpperCase(Locale.getDefault()));
            default:
                // Any other constant yields an empty string, which getTable treats as no table at
                // all.
                return "";
        }
    }

    /**
     * Reads the business application number from cached entity metadata; it feeds both the table
     * names and the index names.
     */
    private static String getAppNum(String targetBillType) {
        return EntityMetadataCache.getDataEntityType(targetBillType).getBizAppNumber();
    }

    /**
     * Probes and DDL go to the route key declared by the target bill type's own entity metadata.
     */
    public static DBRoute getDBRoute(String targetBillType) {
        return DBRoute.of(EntityMetadataCache.getDataEntityType(targetBillType).getDBRouteKey());
    }

    /**
     * A requiresNew transaction keeps the three CREATE statements apart from any transaction the
     * caller already holds.
     */
    private static void createTable(DBRoute route, String targetBillType) {
        try(TXHandle tx = TX.requiresNew()) {
            try {
                createHeadTable(targetBillType, getTableName(targetBillType, TableTypeEnum.HEAD), route);
                createEntryTable(targetBillType, getTableName(targetBillType, TableTypeEnum.ENTRY), route);
                createDetailTable(targetBillType, getTableName(targetBillType, TableTypeEnum.DETAIL), route);
            } catch(Exception e) {
                // Marks the inner transaction for rollback before the handle closes, logs the
                // cause and rethrows a localized business exception carrying the request trace id,
                // so the log entry can be found.
                tx.markRollback();
                logger.error("duplicatePushCheck:createTable：" + e);
                throw new KDBizException(ResManager.loadResFormat("创建防重表发生异常，请联系管理员查看日志[%1$s]。", "TableUtil_1", "bos-ext-tmc", new Object[] { RequestContext.get().getTraceId() }));
            }
        }
        // Runs only after the creation transaction has closed and only on success, because the
        // catch always throws; only the head table name is recorded.
        recordTable(getTableName(targetBillType, TableTypeEnum.HEAD), route);
    }

    /**
     * Starts an EC global session on the bill type's route and registers the cas
     * DuplicateTableRecordServiceEC with the table name as its only parameter.
     */
    private static void recordTable(String tableName, DBRoute route) {
        ECGlobalSession.begin("cas_duplicatecheck", route, true);
        CommonParam purParam = new CommonParam();
        purParam.put("tablename", tableName);
        ECGlobalSession.register("fi", "cas", "DuplicateTableRecordServiceEC", purParam);
    }

    private static boolean isExistTable(DBRoute dbRoute, String tableName) {
        if(StringUtils.isEmpty(tableName)) {
            return false;
        } else if(tableName.equalsIgnoreCase("T_CAS_DUPLICATESET")) {
            return true;
        } else {
            // The notSupported transaction runs the probe outside any active caller transaction.
            try(TXHandle tx = TX.notSupported()) {
                // a failing probe query means the table does not exist
                try {
                    // The where 1 = 2 filter returns no rows, so the handler's true only shows
                    // that the statement ran.
                    return DB.query(dbRoute, "/*dialect*/select 1 from " + tableName + " where 1 = 2", (rs) -> {
                        return true;
                    }).booleanValue();
                } catch(Throwable e) {
                    return false;
                }
            }
        }
    }

    /**
     * Builds the head table, one row per source bill: the unique clustered index on (FSBILLTYPE,
     * FSBILLID) rejects a second row for the same source bill type and id, and a separate index
     * covers FSBILLID alone.
     */
    private static void createHeadTable(String targetBillType, String table, DBRoute route) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(table);
        sql.append("\t\t( ");
        sql.append("    \t\tFID                  BIGINT DEFAULT 0 NOT NULL, ");
        sql.append("    \t\tFDUPLICATESETNUMBER  NVARCHAR(200) DEFAULT ' ' NOT NULL, ");
        sql.append("    \t\tFSBILLTYPE           NVARCHAR(50) DEFAULT ' ' NOT NULL, ");
        sql.append("    \t\tFSPUSHENTITY         NVARCHAR(50) DEFAULT ' ' NOT NULL, ");
        sql.append("    \t\tFSBILLNO             NVARCHAR(100) DEFAULT ' ' NOT NULL, ");
        sql.append("    \t\tFSBILLID             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("    \t\tFSAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append("    \t    FTBILLTYPE           NVARCHAR(50) DEFAULT ' ' NOT NULL,  ");
        sql.append("    \t\tFTAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append("    \t\tFCREATDATE           DATETIME,  ");
        sql.append("    \t\tFEDITDATE            DATETIME,  ");
        sql.append("    \t\tFCREATER             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("    \t\tFMODIFIER            BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("CONSTRAINT PK_").append(table).append(" PRIMARY KEY (FID) )");
        DB.execute(route, sql.toString());
        // Index names join the upper-cased app number and the enum's value, for example
        // IDX_AR_DUP<value>_FTBILLTYPE for app "ar", so they differ per application and per table
        // kind.
        DB.execute(route, String.format("CREATE UNIQUE CLUSTERED INDEX IDX_%1$s_DUP%2$s_FTBILLTYPE ON %3$s (FSBILLTYPE, FSBILLID)", new Object[] { getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.HEAD.getValue(), table }));
        DB.execute(route, String.format("CREATE INDEX IDX_%1$s_DUP%2$s_FTBILLID ON %3$s (FSBILLID)", new Object[] { getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.HEAD.getValue(), table }));
    }

    /**
     * Builds the entry table. Adding FSBILLENTRYID to the unique clustered key allows one row per
     * source entry line instead of per bill, and FTBILLTYPE is wider here (100) than in the head
     * table (50).
     */
    private static void createEntryTable(String targetBillType, String table, DBRoute route) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(table);
        sql.append("\t\t( ");
        sql.append(" \t    \tFID                  BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFDUPLICATESETNUMBER  NVARCHAR(200) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLTYPE           NVARCHAR(50) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSPUSHENTITY         NVARCHAR(50) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLNO             NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLID             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFSBILLENTRYID        BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFSAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append(" \t    \tFTBILLTYPE           NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFTAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        sql.append(" \t    \tFCREATDATE           DATETIME,  ");
        sql.append(" \t    \tFEDITDATE            DATETIME,  ");
        sql.append(" \t    \tFCREATER             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFMODIFIER            BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("CONSTRAINT PK_").append(table).append(" PRIMARY KEY (FID) )");
        DB.execute(route, sql.toString());
        // The index name pattern matches the head table's, so the ENTRY enum value is what keeps
        // the two names apart.
        DB.execute(route, String.format("CREATE UNIQUE CLUSTERED INDEX IDX_%1$s_DUP%2$s_FTBILLTYPE ON %3$s (FSBILLTYPE, FSBILLID,FSBILLENTRYID)", new Object[] { getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.ENTRY.getValue(), table }));
        DB.execute(route, String.format("CREATE INDEX IDX_%1$s_DUP%2$s_FTBILLID ON %3$s (FSBILLID)", new Object[] { getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.ENTRY.getValue(), table }));
    }

    /**
     * Builds the detail table, keyed on the target side: the unique clustered index on
     * (FTBILLTYPE, FTBILLID, FTBILLENTRYID) admits one row per target entry line.
     */
    private static void createDetailTable(String targetBillType, String table, DBRoute route) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(table);
        sql.append("\t\t( ");
        sql.append(" \t    \tFID                  BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFDUPLICATESETNUMBER  NVARCHAR(200) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLTYPE           NVARCHAR(50) DEFAULT ' ' NOT NULL,   ");
        sql.append(" \t    \tFSPUSHENTITY         NVARCHAR(50) DEFAULT ' ' NOT NULL,\t  ");
        sql.append(" \t    \tFSBILLNO             NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFSBILLID             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFSBILLENTRYID        BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFTBILLTYPE           NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFTBILLNO             NVARCHAR(100) DEFAULT ' ' NOT NULL,  ");
        sql.append(" \t    \tFTBILLID             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFTBILLENTRYID         BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFTAMOUNT             DECIMAL(23,10) DEFAULT 0 NOT NULL ,  ");
        // FISRETURN is a single character that starts at '0' for every inserted row unless the
        // insert sets it.
        sql.append(" \t    \tFISRETURN            CHAR(1)  DEFAULT '0' NOT NULL,  ");
        sql.append(" \t    \tFCREATDATE           DATETIME,  ");
        sql.append(" \t    \tFEDITDATE            DATETIME,  ");
        sql.append(" \t    \tFCREATER             BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append(" \t    \tFMODIFIER            BIGINT DEFAULT 0 NOT NULL,  ");
        sql.append("CONSTRAINT PK_").append(table).append(" PRIMARY KEY (FID) )");
        DB.execute(route, sql.toString());
        DB.execute(route, String.format("CREATE UNIQUE CLUSTERED INDEX IDX_%1$s_DUP%2$s_FTBILLTYPE ON %3$s (FTBILLTYPE, FTBILLID, FTBILLENTRYID)", new Object[] { getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.DETAIL.getValue(), table }));
        // The second index here is on FTBILLID, the target bill id, not the source bill id used by
        // the head and entry tables.
        DB.execute(route, String.format("CREATE INDEX IDX_%1$s_DUP%2$s_FTBILLID ON %3$s (FTBILLID)", new Object[] { getAppNum(targetBillType).toUpperCase(Locale.getDefault()), TableTypeEnum.DETAIL.getValue(), table }));
    }
}
