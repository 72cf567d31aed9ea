/*
 * Sets up the platform data the schedule scheme tests run against, and reads the results back as
 * strings. reset must run before scheme and bills: it clears the DataStore they save into and
 * marks "org" as the main org field of PAY and REC. The three log tables are created on the "tmc"
 * route and bound to their entity names. That way the code under test writes through the ORM,
 * while tests query the same tables with plain SQL through rows.
 */
package kd.bos.ext.tmc.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** The platform as the fund schedule schemes meet it: log tables, schemes, bills, operations. */
final class ScheduleHost {

    static final String PAY = "cas_paybill";
    static final String REC = "cas_recbill";
    static final long ORG = 201L;
    /**
     * Every scheme gets this user as its information receiver, and the tests compare it with the
     * ids a message was sent to.
     */
    static final long RECEIVER = 1002L;

    /**
     * Each string is a table name followed by its column list; reset relies on the name ending at
     * the first space.
     */
    private static final String[] TABLES = {
        "t_fcs_schedule_log (fid bigint primary key, fschedule bigint, ftype varchar(2), fmaintaskid varchar(50), fresult varchar(20))",
        "t_fcs_schedule_log_entry (fentryid bigint primary key, fid bigint, fseq int, ftaskid varchar(50), ftaskname varchar(100),"
            + " fexecutestatus varchar(2), fstarttime timestamp, fendtime timestamp, fquantity int default 0,"
            + " ffailsumquantity int default 0, fexecutedetails varchar(1000))",
        "t_fcs_scheduleopersum_log (fid bigint primary key, fschedule bigint, fbussiness varchar(50), foper varchar(50),"
            + " fexecstatus varchar(2), fexecstartdate timestamp, fexecenddate timestamp, fbillqty int default 0,"
            + " fsuccessbillqty int default 0, ffailbillqty int default 0, fexecdetail varchar(2000))"};

    private ScheduleHost() {
    }

    static void reset() {
        // Clears saved objects, registered operations with their recorded calls, and sent
        // messages, so each test sees only its own.
        DataStore.clear();
        OperationServiceHelper.reset();
        MessageCenterServiceHelper.reset();
        for (String table : TABLES) {
            // "if not exists" lets every test repeat the create, and the delete then empties a
            // table left from before. The table name is the text before the first space, e.g.
            // "t_fcs_schedule_log".
            DB.execute(DBRoute.of("tmc"), "create table if not exists " + table);
            DB.execute(DBRoute.of("tmc"), "delete from " + table.substring(0, table.indexOf(' ')));
        }
        // Binds the log entities and the entry collection to the tables above, so ORM saves land
        // where rows can query them.
        DataStore.useTable("fcs_schedule_log", "t_fcs_schedule_log");
        DataStore.useEntryTable("fcs_schedule_log", "entryentity", "t_fcs_schedule_log_entry");
        DataStore.useTable("fcs_scheduleopersum_log", "t_fcs_scheduleopersum_log");
        RequestContext.set(new RequestContext());
        // The tests expect bills whose org value differs from a scheme's org entry, like 999, not
        // to be operated on.
        EntityMetadataCache.getDataEntityType(PAY).setMainOrg("org");
        EntityMetadataCache.getDataEntityType(REC).setMainOrg("org");
    }

    /** A scheme of operation tasks on the entity for ORG, its information receiver RECEIVER; saved. */
    static DynamicObject scheme(long id, String entity, String... operations) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("fcs_schedule_proposal");
        scheme.set("id", id);
        // The number "S"+id and the name "scheme "+id open the receiver's message, e.g. "S5 scheme
        // 5".
        scheme.set("number", "S" + id);
        scheme.set("name", "scheme " + id);
        scheme.set("enable", "1");
        scheme.set("tasktype", "operation");
        scheme.set("bussiness", entity);
        scheme.set("executor", 1001L);
        DynamicObject receiver = BusinessDataServiceHelper.newDynamicObject("bos_user");
        receiver.set("id", RECEIVER);
        scheme.set("inforeceiver", receiver);
        DynamicObjectCollection tasks = scheme.getDynamicObjectCollection("taskentry");
        for (int i = 0; i < operations.length; i++) {
            DynamicObject task = tasks.addNew();
            // Task ids are id*100+i, so scheme 5's tasks are 500 and 501 and scheme 8's are 800
            // and 801; the tests match log entries by these ids.
            task.set("id", id * 100 + i);
            task.set("seq", i + 1);
            task.set("taskname", operations[i]);
            task.set("operatekey", operations[i]);
            task.set("issingle", false);
            task.set("eachbatchsize", 0);
        }
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", ORG);
        scheme.getDynamicObjectCollection("orgentry").addNew().set("org", org);
        // The scheme is saved here, so a caller that changes the returned object must save it
        // again, as the job-scheme test does.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    /**
     * Saves one bill per id, numbered "B"+id and holding the given org as its plain org value.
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

    /** Rows of a SQL query, each row's columns joined with '|'. */
    static List<String> rows(String sql) {
        // Columns are joined with '|' in select order. A SQL NULL comes back from getString as
        // null, which StringBuilder appends as the text "null".
        return DB.query(DBRoute.of("tmc"), sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }
}
