/*
 * Sets up what the intelligent-accounting job tests run against. It creates SQL tables for the
 * day's completion and for the scheme and operation logs, maps entities to those tables so stored
 * objects land in them, and sets a request context for USER. It also registers operation metadata
 * for three bill entities and a save operation for the day's completion. Tests call reset first,
 * then build schemes and bills with scheme and bills, run the job, and read back calls and rows.
 */
package kd.fi.iep.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** The platform as the intelligent accounting jobs meet it: tables, entities, operations, a user and trace. */
final class IepHost {

    static final String BILL = "ar_finarbill";
    static final String VCH_BILL = "ap_finapbill";
    static final String ICT = "ict_relacctrecord";
    static final long ORG = 201L;
    static final long USER = 1001L;

    /**
     * Each entry is a table name followed by its column list, so reset can prefix create and take
     * the name from the text before the first space.
     */
    private static final String[] TABLES = {
        "t_iep_todaycomplete (fid bigint primary key, fcompcount int, flastexectime timestamp)",
        "t_iep_todaycompentry (fentryid bigint, fid bigint, fintelschemaid bigint, fbusiness varchar(50), fbusinessname varchar(100),"
            + " fopernumber varchar(50), fopername varchar(100), fexeccount int, fexeccomptime timestamp)",
        "t_gl_intellschemasumlog (fid bigint primary key, fintelschemaid bigint, fexecstartdate timestamp, fexecenddate timestamp,"
            + " fexecstatus varchar(2), ftaskid varchar(50), ftype varchar(2), fquantity int default 0, ffailsumquantity int default 0,"
            + " fexecutedetails varchar(1000))",
        "t_gl_intellopersumlog (fid bigint primary key, fintelschemaid bigint, fschemasumlogid bigint, fbizapp varchar(50),"
            + " fbussiness varchar(50), foper varchar(50), fexecstartdate timestamp, fexecenddate timestamp, fexecstatus varchar(2),"
            + " fbillqty int default 0, fsuccessbillqty int default 0, ffailbillqty int default 0, fexecdetail varchar(2000))"};

    private IepHost() {
    }

    /** A fresh host: empty tables and store, the current user, the save pipeline of the day's completion. */
    static void reset() {
        DataStore.clear();
        OperationServiceHelper.reset();
        MessageCenterServiceHelper.reset();
        for (String table : TABLES) {
            // Creating if absent and then deleting keeps the tables across tests but empties them,
            // e.g. "t_iep_todaycomplete (fid ..." yields delete from t_iep_todaycomplete.
            DB.execute(DBRoute.of("fi"), "create table if not exists " + table);
            DB.execute(DBRoute.of("fi"), "delete from " + table.substring(0, table.indexOf(' ')));
        }
        // Maps the entities to these tables so objects saved through the store can be queried with
        // rows().
        DataStore.useTable("gl_intelschemasumlog", "t_gl_intellschemasumlog");
        DataStore.useTable("gl_intellopersumlog", "t_gl_intellopersumlog");
        DataStore.useTable("iep_todaycomplete", "t_iep_todaycomplete");
        // The current user is USER as a string, matching the executor and notification user the
        // tests set up.
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(USER));
        context.setTraceId("trace-iep");
        RequestContext.set(context);
        // Metadata is registered once: the check on BILL alone guards all three entities and the
        // main-org setting of the two bill entities.
        if (EntityMetadataCache.getDataEntityOperate(BILL) == null) {
            EntityMetadataCache.registerDataEntityOperate(BILL, operation("audit", "audit", "审核"));
            EntityMetadataCache.registerDataEntityOperate(VCH_BILL, operation("buildvoucher", "buildvoucher", "生成凭证"));
            EntityMetadataCache.registerDataEntityOperate(ICT, operation("pullacct", "pullacct", "拉取"));
            EntityMetadataCache.getDataEntityType(BILL).setMainOrg("org");
            EntityMetadataCache.getDataEntityType(VCH_BILL).setMainOrg("org");
        }
        // Registered on each reset, after OperationServiceHelper.reset; it saves the objects and
        // reports every id as a success.
        OperationServiceHelper.registerOperation("iep_todaycomplete", "save", (ids, objs, option) -> {
            SaveServiceHelper.save(objs);
            return success(ids);
        });
    }

    /**
     * The result has success set and the given ids as successful primary keys; no ids gives an
     * empty list.
     */
    static OperationResult success(Object... ids) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.getSuccessPkIds().addAll(Arrays.asList(ids));
        return result;
    }

    /**
     * Operation metadata as key, type and display name; the names 审核 and 生成凭证 are the ones the
     * plan test expects in its notification text.
     */
    private static Map<String, Object> operation(String key, String type, String name) {
        Map<String, Object> op = new HashMap<>();
        op.put("key", key);
        op.put("type", type);
        op.put("name", name);
        return op;
    }

    /** A scheme run for ORG; each operation is {entity, operation key}; stop time range in seconds of the day. */
    static DynamicObject scheme(long id, int stopStart, int stopEnd, String failRetryStrategy, String[]... operations) {
        // The scheme is enabled and run by USER. Each operation row is numbered from 1 in the
        // given order, is not single, and has no batch size and no grouping, and there is one org
        // row for ORG. The scheme is saved before it is returned, so callers that change it must
        // save again.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("gl_intellexecschema");
        scheme.set("id", id);
        scheme.set("number", "S" + id);
        scheme.set("name", "scheme " + id);
        scheme.set("enable", "1");
        DynamicObject executor = BusinessDataServiceHelper.newDynamicObject("bos_user");
        executor.set("id", USER);
        executor.set("name", "admin");
        scheme.set("executor", executor);
        scheme.set("stoptimerange_starttime", stopStart);
        scheme.set("stoptimerange_endtime", stopEnd);
        scheme.set("failretrystrategy", failRetryStrategy);
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("operationentry");
        for (int i = 0; i < operations.length; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("bussiness", operations[i][0]);
            row.set("oper", operations[i][1]);
            row.set("seq", i + 1);
            row.set("issingle", false);
            row.set("eachbatchsize", 0);
            row.set("groupbyscoll", "");
            rows.add(row);
        }
        DynamicObjectCollection orgs = scheme.getDynamicObjectCollection("orgentryentity");
        DynamicObject org = new DynamicObject(orgs.getDynamicObjectType());
        org.set("orgid", ORG);
        orgs.add(org);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    /**
     * Saves one bill per id, numbered "B" plus the id, under the given org.
     */
    static void bills(String entity, long org, long... ids) {
        for (long id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            bill.set("id", id);
            bill.set("billno", "B" + id);
            bill.set("org", org);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }

    /** The operations called, as "operation entity ids". */
    static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (OperationServiceHelper.OperateCall call : OperationServiceHelper.getCalls()) {
            // The completion saves of iep_todaycomplete go through the same helper and are left
            // out, so only scheme operations remain, e.g. "audit ar_finarbill [11, 12]".
            if (!"iep_todaycomplete".equals(call.entityNumber)) {
                calls.add(call.operationKey + " " + call.entityNumber + " " + Arrays.toString(call.ids));
            }
        }
        return calls;
    }

    /** Rows of a SQL query, each row's columns joined with '|'. */
    static List<String> rows(String sql) {
        return DB.query(DBRoute.of("fi"), sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns count from 1, and a SQL null is appended as the text "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }
}
