/*
 * Tests DuplicateTableRecordServiceEC, which records each duplicate table that is created. Each
 * record holds the table name, the current user as creator, a positive id and a creation date.
 * setUp creates and empties the cas record table and makes user 88 the current user. records reads
 * rows back as "table:creator:idPositive" in FID order.
 */
package kd.bos.ext.tmc.duplicatecheck.ec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;

class DuplicateTableRecordServiceECTest {

    @BeforeEach
    void setUp() {
        // the record of the duplicate tables made, as the platform's cas database holds it
        DB.execute(DBRoute.of("cas"), "CREATE TABLE IF NOT EXISTS T_CAS_DUPLICATECHECKTABLE (FID BIGINT, FTABLE VARCHAR(100),"
                + " FCREATER BIGINT, FCREATDATE VARCHAR(50))");
        DB.execute(DBRoute.of("cas"), "DELETE FROM T_CAS_DUPLICATECHECKTABLE");
        // The creator written into each record comes from this context's user id.
        RequestContext context = new RequestContext();
        context.setUserId("88");
        RequestContext.set(context);
    }

    private static List<String> records() {
        return DB.query(DBRoute.of("cas"), "select FTABLE, FCREATER, FID from T_CAS_DUPLICATECHECKTABLE order by FID", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + ":" + rs.getLong(2) + ":" + (rs.getLong(3) > 0));
            }
            return rows;
        });
    }

    @Test
    void eachCreatedTableTheTransactionRegisteredIsRecordedWithItsCreator() throws Exception {
        // One call per table name, each passed as "tablename" in a CommonParam.
        for (String table : new String[]{"T_CAS_DUPLICATEHEAD", "T_AP_DUPLICATEHEAD"}) {
            CommonParam param = new CommonParam();
            param.put("tablename", table);
            // The service returns null when it succeeds.
            assertNull(new DuplicateTableRecordServiceEC().execute(param, null));
        }

        // Each table gets its own row with creator 88 and a positive id, in call order.
        assertEquals(java.util.Arrays.asList("T_CAS_DUPLICATEHEAD:88:true", "T_AP_DUPLICATEHEAD:88:true"), records());
    }

    @Test
    void theRecordIsKeptWhenItsCreationDateIsADateColumn() throws Exception {
        // as in the platform's database (the duplicate tables' FCREATDATE is a DATETIME too)
        DB.execute(DBRoute.of("cas"), "ALTER TABLE T_CAS_DUPLICATECHECKTABLE ALTER COLUMN FCREATDATE TIMESTAMP");
        // The call must still write its row after the date column becomes a TIMESTAMP.
        CommonParam param = new CommonParam();
        param.put("tablename", "T_CAS_DUPLICATEHEAD");

        new DuplicateTableRecordServiceEC().execute(param, null);

        assertEquals(java.util.Arrays.asList("T_CAS_DUPLICATEHEAD:88:true"), records());
    }

    @Test
    void aParameterThatIsNoCommonParamFailsAsASystemError() {
        // Any parameter that is not a CommonParam, here a plain String, is refused.
        KDException failure = assertThrows(KDException.class, () -> new DuplicateTableRecordServiceEC().execute("T_CAS_DUPLICATEHEAD", null));

        // The failure is reported with the platform's system error code.
        assertEquals(BosErrorCode.systemError, failure.getErrorCode());
        // A refused call writes no row.
        assertEquals(0, records().size());
    }
}
