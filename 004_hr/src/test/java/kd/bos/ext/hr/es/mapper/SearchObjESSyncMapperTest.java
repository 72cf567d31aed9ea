/*
 * Tests that SearchObjESSyncMapper sends changed rows to the search-object sync services
 * registered under hrmp and hrss. IHRSSService names hrpi_person as the main entity of any search
 * object. IHRSSDataSyncService records batch imports, delta updates and alias resets as strings in
 * calls. Table aliases are set for hrpi_person and hrpi_depemp, and the mapper's searchObjNumber
 * is set to "hrss_person" through reflection. The tests then check which call each row list turns
 * into.
 */
package kd.bos.ext.hr.es.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.servicehelper.DispatchServiceHelper;

class SearchObjESSyncMapperTest {

    /**
     * Holds entries such as "batch hrss_person[1, 2]", "delta hrpi_depemp update[5, 6]" and "alias
     * hrss_person", in the order the mapper makes the calls.
     */
    private final List<String> calls = new ArrayList<>();

    private SearchObjESSyncMapper mapper;

    @BeforeEach
    void configureTheSearchObjectSync() throws Exception {
        DispatchServiceHelper.reset();
        EntityMetadataCache.getDataEntityType("hrpi_person").setAlias("t_hrpi_person");
        EntityMetadataCache.getDataEntityType("hrpi_depemp").setAlias("t_hrpi_depemp");
        DispatchServiceHelper.registerService("hrmp", "hrss", "IHRSSService", new Object() {
            public String querySearchObjMainEntity(String searchObj) {
                return "hrpi_person";
            }
        });
        DispatchServiceHelper.registerService("hrmp", "hrss", "IHRSSDataSyncService", new Object() {
            public void batchImportData(String searchObj, List<Object> ids) {
                calls.add("batch " + searchObj + ids);
            }

            public void deltaUpdateDate(String searchObj, String entity, String type, List<Object> ids) {
                calls.add("delta " + entity + " " + type + ids);
            }

            public void resetEsIndexAlias(String searchObj) {
                calls.add("alias " + searchObj);
            }
        });
        mapper = new SearchObjESSyncMapper();
        // The value set here is the search object number that appears in the recorded batch and
        // alias calls.
        Field number = SearchObjESSyncMapper.class.getDeclaredField("searchObjNumber");
        number.setAccessible(true);
        number.set(mapper, "hrss_person");
    }

    @Test
    void newMainRowsAreImportedInABatchOthersAsDeltasAndEndInitResetsTheAlias() {
        // The two-row insert into the main table is expected as one batch import. The later
        // single-row insert of the same table is expected as a delta naming hrpi_person, even
        // though its third argument is null. The update rows of t_hrpi_depemp are expected as one
        // delta under hrpi_depemp. endInit with "insert" on the main entity is then expected to
        // reset the index alias.
        mapper.preHandle(Arrays.asList(new RowInfo("t_hrpi_person", "insert", null, 1L),
                new RowInfo("t_hrpi_person", "insert", null, 2L)));
        mapper.preHandle(Collections.singletonList(new RowInfo("t_hrpi_person", "insert", null, 3L)));
        mapper.preHandle(Arrays.asList(new RowInfo("t_hrpi_depemp", "update", "hrpi_depemp", 5L),
                new RowInfo("t_hrpi_depemp", "update", "hrpi_depemp", 6L)));
        mapper.endInit("insert", "hrpi_person");
        assertEquals(Arrays.asList("batch hrss_person[1, 2]", "delta hrpi_person insert[3]",
                "delta hrpi_depemp update[5, 6]", "alias hrss_person"), calls);
    }

    @Test
    void rowsOfAnotherTableAndEmptyListsAreLeft() {
        // The table t_hrpi_other has no alias registered, so its row is expected to cause no call
        // even though its third argument names hrpi_person. endInit with "update" must not reset
        // the alias.
        mapper.preHandle(Collections.singletonList(new RowInfo("t_hrpi_other", "insert", "hrpi_person", 1L)));
        mapper.preHandle(Collections.emptyList());
        mapper.endInit("update", "hrpi_person");
        assertTrue(calls.isEmpty());
    }
}
