/*
 * Static test fixture that puts the in-process platform into a known state and builds the data the
 * voucher and accounting-entry tests need. reset must run first in each test. It empties the
 * store, the dispatch and operation registries, the EC session, local caches, the mode parameter
 * and one distributed cache entry, and sets user 1001 as the request context. It then recreates
 * the tracker table on the gl route and the bill, side, metadata and request-task tables on the fi
 * route. The other helpers save bills and settings through the store, insert tracker and request
 * rows by SQL, and build services, list views and client operations bound to BILL the way the host
 * would.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host of the voucher and accounting-entry jobs: store, tracker table, settings, list views. */
public final class DapTestHost {

    /**
     * Entity number that every helper and test uses for the bill type.
     */
    public static final String BILL = "ar_finarbill";

    private DapTestHost() {
    }

    /** A fresh host: empty store and caches, no services, the tracker table, a bill type on its table. */
    public static MainEntityType reset() {
        // The clearing steps come first, so that bills, registered services, recorded calls and
        // cached values from one test are not visible to the next.
        DataStore.clear();
        DispatchServiceHelper.reset();
        OperationServiceHelper.reset();
        ECSession.reset();
        LocalCacheHelper.clear();
        SysParamConfig.remove("fah.create.xla.mode");
        CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess).remove("generatevouchervalidatorplugin");
        // Every operation in a test runs as user 1001 under this fresh context.
        RequestContext context = new RequestContext();
        context.setUserId("1001");
        RequestContext.set(context);
        DBRoute gl = DBRoute.of("gl");
        // The table is dropped and recreated, so each reset starts with an empty tracker. Each row
        // holds a row id, a bill id, a voucher id, a bill type and an operation key.
        DB.execute(gl, "drop table if exists t_ai_daptracker");
        DB.execute(gl, "create table t_ai_daptracker (fid bigint primary key, fsourcebillid bigint, "
                + "fvoucherid bigint, fbilltype varchar(50), freoper varchar(50))");
        // Maps the ai_daptracker entity to this table, so store reads of the tracker see the rows
        // that track inserts.
        DataStore.useTable("ai_daptracker", "t_ai_daptracker");
        // Besides the bill table, this creates its _dapn table (bills set not to generate, filled
        // by the tests) and its _dapw table. It also adds metadata rows that map BILL to
        // t_ar_finarbill and app ar, app ar to route fi, and a request-task table for the engine
        // status.
        for (String sql : new String[] {"drop table if exists t_ar_finarbill",
                "create table t_ar_finarbill (fid bigint primary key, fbillno varchar(30), fbillstatus varchar(1), "
                        + "forg bigint, fbookdate date)",
                "drop table if exists t_ar_finarbill_dapn",
                "create table t_ar_finarbill_dapn (fid bigint, fsourcebillid bigint, forgid bigint, "
                        + "fcreatetime timestamp, fbilltype varchar(50))",
                "drop table if exists t_ar_finarbill_dapw",
                "create table t_ar_finarbill_dapw (fid bigint, fsourcebillid bigint, forgid bigint, "
                        + "fcreatetime timestamp, fbilltype varchar(50), foper varchar(50))",
                "drop table if exists t_meta_mainentityinfo",
                "create table t_meta_mainentityinfo (fid varchar(50), ftablename varchar(50), fbizappid varchar(20))",
                "insert into t_meta_mainentityinfo values ('" + BILL + "', 't_ar_finarbill', 'ar')",
                "drop table if exists t_meta_bizapp",
                "create table t_meta_bizapp (fid varchar(20), fdbroute varchar(20))",
                "insert into t_meta_bizapp values ('ar', 'fi')",
                "drop table if exists t_fah_request_task",
                "create table t_fah_request_task (fid bigint, fstatus varchar(2), ffailbillcnt int, fmsg varchar(255), "
                        + "fmsg_tag varchar(2000), fexcuteendtime timestamp)"}) {
            DB.execute(DBRoute.of("fi"), sql);
        }
        // Binds the bill entity to its table, the fi route and org as its main-organization field,
        // so saved bills land in the table created above.
        DataStore.useTable(BILL, "t_ar_finarbill");
        MainEntityType type = EntityMetadataCache.getDataEntityType(BILL);
        type.setAlias("t_ar_finarbill");
        type.setDBRouteKey("fi");
        type.setMainOrg("org");
        type.setDisplayName(new LocaleString("财务应收单"));
        // The type is returned so that a test can add properties to it before saving bills, as the
        // bookdate test does.
        return type;
    }

    /** Sets the accounting-entry mode (system parameter fah.create.xla.mode). */
    public static void setMode(String mode) {
        // Saves an ai_sysparam row under the mode key; the tests use the values 0, 1, 2 and 3.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("ai_sysparam");
        param.set("key", "fah.create.xla.mode");
        param.set("value", mode);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    /** Registers the bill type for accounting entries (fah_regbill). */
    public static void register(String billType) {
        // The registration is enabled and names bizdate as the date field and org as the
        // organization field.
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("fah_regbill");
        reg.set("srcbilltype", billType);
        reg.set("enable", "1");
        reg.set("srcbilldatefield", "bizdate");
        reg.set("srcbillorgfield", "org");
        SaveServiceHelper.save(new DynamicObject[] {reg});
    }

    /**
     * The varargs alternate between field name and value. For example, saveBill("AR-001",
     * "billstatus", "C") sets billno and billstatus. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value. The primary key is read after the save.
     */
    public static long saveBill(String billNo, Object... namesAndValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            bill.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return (Long) bill.getPkValue();
    }

    /** A voucher generated from a bill, as the tracker keeps it. */
    public static void track(long billId, long voucherId) {
        // Each tracker row gets a newly generated id and is recorded as BILL with operation audit.
        DB.execute(DBRoute.of("gl"), "insert into t_ai_daptracker values (?, ?, ?, ?, ?)",
                new Object[] {DB.genLongId("t_ai_daptracker"), billId, voucherId, BILL, "audit"});
    }

    /** Gives the server operation its bill type, key and option, as the host does before excute. */
    public static <T extends EntityOperateService> T service(T service, String key, OperateOption option) {
        // Initializes the service with the BILL entity type and the operation key; the option is
        // set afterwards.
        service.initialize(EntityMetadataCache.getDataEntityType(BILL), key, null);
        service.setOption(option);
        return service;
    }

    /** The rows of a query, by upper-case column name. */
    public static List<Map<String, Object>> rows(String sql) {
        // Column labels are upper-cased, so a test reads FSOURCEBILLID whatever case the database
        // reports.
        return DB.query(DBRoute.of("fi"), sql, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * An organization object that carries only an id, used as the value of a bill's org field.
     */
    public static DynamicObject org(long id) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        return org;
    }

    /** The request task of the accounting-entry engine with its status and failed bills. */
    public static void requestTask(long requestId, String status, int failBillCount) {
        // Only the id, the status and the failed-bill count are written; the other columns stay
        // null.
        DB.execute(DBRoute.of("ai"), "insert into t_fah_request_task (fid, fstatus, ffailbillcnt) values (?, ?, ?)",
                new Object[] {requestId, status, failBillCount});
    }

    /** The bill list with the rows selected, open in the session. */
    public static ListView listView(Long... selectedIds) {
        // A list of BILL with one selected row per id. The view is added to the current session,
        // so a callback can find it later by its page id.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(BILL);
        ListView view = new ListView(parameter);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : selectedIds) {
            rows.add(new ListSelectedRow(id));
        }
        view.setSelectedRows(rows);
        SessionManager.getCurrent().addView(view);
        return view;
    }

    /** Gives the client operation its view, entity and metadata, as the host does before invoke. */
    public static <T extends FormOperate> T operate(T operate, ListView view, String key) {
        // The key, the type and the name of the operation all equal the given key.
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", key);
        meta.put("type", key);
        meta.put("name", new LocaleString(key));
        operate.initialize(meta);
        operate.setView(view);
        operate.setEntityId(BILL);
        return operate;
    }

    public static FormShowParameter lastShown(ListView view) {
        // The most recently shown form; calling this before any form is shown throws
        // IndexOutOfBoundsException.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }
}
