/*
 * Checks AbstractUpgradeOrgServiceImpl through a minimal subclass. Each UpgradeOrgInfo names a
 * table on the ssc route, its org columns and the row ids to touch. afterExecuteSqlWithResult sets
 * those columns to the root org id from OrgUnitServiceHelper. The tests create the tables directly
 * and read them back as "fid:forgid:fuseorgid" strings.
 */
package kd.bos.ext.ssc.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class AbstractUpgradeOrgServiceImplTest {

    /** An app's upgrade service, as the app writes it: its preset rows of t_ssc_preset get the root org. */
    static class PresetOrgUpgradeService extends AbstractUpgradeOrgServiceImpl {
        /**
         * The subclass adds nothing but the table list; passing null gives an app with no tables.
         */
        PresetOrgUpgradeService(List<UpgradeOrgInfo> tables) {
            setUpgradeOrgInfoList(tables);
        }
    }

    private static UpgradeOrgInfo tableInfo(String table, Long... dataIds) {
        UpgradeOrgInfo info = new UpgradeOrgInfo();
        info.setDbRoute("ssc");
        info.setTable(table);
        // Both org columns are named, so both are overwritten on each listed row.
        info.setOrgFields(new HashSet<>(Arrays.asList("forgid", "fuseorgid")));
        info.setDataIds(new HashSet<>(Arrays.asList(dataIds)));
        return info;
    }

    private static List<String> rows(String table) {
        return DB.query(DBRoute.of("ssc"), "select fid, forgid, fuseorgid from " + table + " order by fid", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + ":" + rs.getLong(2) + ":" + rs.getLong(3));
            }
            return rows;
        });
    }

    @Test
    void presetRowsGetTheRootOrgInTheirOrgColumns() {
        DB.execute(DBRoute.of("ssc"), "create table t_ssc_preset (fid bigint, forgid bigint, fuseorgid bigint)");
        // Rows 1 and 2 are listed and row 3 is not; the 0 in row 2's fuseorgid is replaced as
        // well.
        DB.execute(DBRoute.of("ssc"), "insert into t_ssc_preset values (1, 7, 7), (2, 8, 0), (3, 9, 9)");
        IUpgradeService service = new PresetOrgUpgradeService(Collections.singletonList(tableInfo("t_ssc_preset", 1L, 2L)));

        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "ssc", "ssc_preset.sql");

        long root = OrgUnitServiceHelper.getRootOrgId();
        assertTrue(result.isSuccess());
        // Row 3 keeps 9:9 because its id is not among the data ids.
        assertEquals(Arrays.asList("1:" + root + ":" + root, "2:" + root + ":" + root, "3:9:9"), rows("t_ssc_preset"));
    }

    @Test
    void withNoTableInfoItSucceedsAndSaysSo() {
        // A null table list is not an error: the result is a success that carries the no-table
        // log.
        UpgradeResult result = new PresetOrgUpgradeService(null).afterExecuteSqlWithResult("1.0", "1", "ssc", "a.sql");

        assertTrue(result.isSuccess());
        assertEquals("update org service is success,no table need update.", result.getLog());
    }

    @Test
    void aSubclassNamesItsOwnPrimaryKey() {
        DB.execute(DBRoute.of("ssc"), "create table t_ssc_preset_pk (fid bigint, fpkid bigint, forgid bigint, fuseorgid bigint)");
        DB.execute(DBRoute.of("ssc"), "insert into t_ssc_preset_pk values (1, 5, 7, 7), (5, 1, 8, 8)");
        // Data id 5 is matched against fpkid. So the row with fid 1 (fpkid 5) is updated, and the
        // row with fid 5 (fpkid 1) keeps 8:8.
        IUpgradeService service = new PresetOrgUpgradeService(Collections.singletonList(tableInfo("t_ssc_preset_pk", 5L))) {
            @Override
            protected String getPKName(UpgradeOrgInfo tableInfo) {
                return "fpkid";
            }
        };

        service.afterExecuteSqlWithResult("1.0", "1", "ssc", "a.sql");

        long root = OrgUnitServiceHelper.getRootOrgId();
        assertEquals(Arrays.asList("1:" + root + ":" + root, "5:8:8"), rows("t_ssc_preset_pk"));
    }
}
