/*
 * Tests that ReportSynMapper passes data-sync rows to the report sync service registered under
 * hrmp, hrptmc and IHRPTMCSynDataService. Before each test the service registry is reset, entity
 * hrpi_person is given table alias t_hrpi_person, and an object is registered whose batch and end
 * methods append "reportId:ids" strings to synced. The mapper's reportId field is set to "100"
 * through reflection. Each test feeds row lists to preHandle, may call endInit, then compares what
 * synced holds in call order.
 */
package kd.bos.ext.hr.es.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dts.RowInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

class ReportSynMapperTest {

    /**
     * Holds the service calls in the order they arrive. For example, a batch of ids 1 and 2 is
     * stored as "100:[1, 2]" and the end call as "100:end".
     */
    private final List<String> synced = new ArrayList<>();

    private ReportSynMapper mapper;

    @BeforeEach
    void configureTheReportSync() throws Exception {
        DispatchServiceHelper.reset();
        EntityMetadataCache.getDataEntityType("hrpi_person").setAlias("t_hrpi_person");
        // getMainEntityNumber always answers hrpi_person, so only rows whose table is that
        // entity's alias t_hrpi_person count as main-entity rows.
        DispatchServiceHelper.registerService("hrmp", "hrptmc", "IHRPTMCSynDataService", new Object() {
            public String getMainEntityNumber(Long reportId) {
                return "hrpi_person";
            }

            public void batchSynData(Long reportId, List<Object> ids) {
                synced.add(reportId + ":" + ids);
            }

            public void endSyn(Long reportId) {
                synced.add(reportId + ":end");
            }
        });
        mapper = new ReportSynMapper();
        // The mapper gets its report id only from this field here; the recorded calls print it as
        // 100.
        Field reportId = ReportSynMapper.class.getDeclaredField("reportId");
        reportId.setAccessible(true);
        reportId.set(mapper, "100");
    }

    /**
     * Builds a row with the given table, change type and id, and a null third argument.
     */
    private static RowInfo row(String table, String type, Object id) {
        return new RowInfo(table, type, null, id);
    }

    @Test
    void newRowsOfTheMainEntityAreSyncedToTheReportAndEndInitEndsTheSync() {
        // Both inserted rows of the main table arrive in one list and are expected to go out as a
        // single batch "[1, 2]", not one call per row.
        mapper.preHandle(Arrays.asList(row("t_hrpi_person", "insert", 1L), row("t_hrpi_person", "insert", 2L)));
        mapper.endInit("insert", "hrpi_person");
        assertEquals(Arrays.asList("100:[1, 2]", "100:end"), synced);
    }

    @Test
    void changedRowsAnotherTableOrNoRowsSyncNothing() {
        // An update row, an insert into a table other than t_hrpi_person, and an empty list are
        // each expected to send no batch. The endInit call with "update" is expected to send no
        // end call.
        mapper.preHandle(Collections.singletonList(row("t_hrpi_person", "update", 1L)));
        mapper.preHandle(Collections.singletonList(row("t_hrpi_person_a", "insert", 1L)));
        mapper.preHandle(Collections.emptyList());
        mapper.endInit("update", "hrpi_person");
        assertTrue(synced.isEmpty());
    }

    @Test
    void aFailingSyncServiceFailsTheBatch() {
        // Replaces the earlier service with one whose lookup returns an empty entity number and
        // which has no sync methods. preHandle on a main-table insert must then raise
        // KDBizException.
        DispatchServiceHelper.registerService("hrmp", "hrptmc", "IHRPTMCSynDataService", new Object() {
            public String getMainEntityNumber(Long reportId) {
                return "";
            }
        });
        assertThrows(KDBizException.class,
                () -> mapper.preHandle(Collections.singletonList(row("t_hrpi_person", "insert", 1L))));
    }
}
