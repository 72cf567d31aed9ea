/*
 * Checks how EsCommonMapper syncs the hrpi_personquery query entity into a versioned search index.
 * The setup registers the query's metadata and saves a sync scheme at version 2, with persons 1
 * and 2 in org 9. It also points the alias at index _1, which holds one old document. preHandle
 * turns row changes into documents of index _2. endInit then moves the alias onto _2, calls the
 * hrcs release service, and removes the old index on the mapper's executor.
 */
package kd.bos.ext.hr.es.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dts.RowInfo;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import replacement.es.ElasticsearchReplacement;

class EsCommonMapperTest {

    private static final String ALIAS = "hr_hrpi_personquery";

    private final ElasticsearchReplacement es = ElasticsearchReplacement.get();

    private EsCommonMapper mapper;

    @BeforeEach
    void configureTheSync() throws Exception {
        DataStore.clear();
        DispatchServiceHelper.reset();
        es.clear();
        QueryEntity query = new QueryEntity();
        query.setEntityName("hrpi_person");
        // The three selected aliases become document fields; bos_org.name comes through the join
        // on the person's org property.
        for (String alias : new String[]{"number", "name", "bos_org.name"}) {
            QuerySelectField field = new QuerySelectField();
            field.setAlias(alias);
            query.getSelectFields().add(field);
        }
        JoinEntity org = new JoinEntity();
        org.setEntityName("bos_org");
        org.setFKProperty("org");
        query.getJoinEntitys().add(org);
        EntityMetadata meta = new EntityMetadata();
        meta.getItems().add(query);
        // The same metadata is registered as both Form and Entity under the same ids.
        MetadataDao.registerMeta("q1", "hrpi_personquery", MetaCategory.Form, meta);
        MetadataDao.registerMeta("q1", "hrpi_personquery", MetaCategory.Entity, meta);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("hrcs_essyncscheme");
        scheme.set("number", "hrpi_personquery");
        scheme.set("version", 2);
        DynamicObject hr = BusinessDataServiceHelper.newDynamicObject("bos_org");
        hr.set("id", 9L);
        hr.set("name", "HR");
        SaveServiceHelper.save(new DynamicObject[]{scheme, hr, person(1L, "P001", "张三", hr), person(2L, "P002", "李四", hr)});
        // The alias starts on index _1 with one document, so count(ALIAS) stays 1 until endInit
        // moves the alias.
        es.moveAlias(ALIAS, ALIAS + "_1");
        es.index(ALIAS, Collections.singletonMap("7", Collections.singletonMap("name", "old")));
        mapper = new EsCommonMapper();
        // The entity name is put into the mapper's multientityname field by reflection. A mapper
        // without it syncs nothing, as the third test shows.
        Field name = EsCommonMapper.class.getDeclaredField("multientityname");
        name.setAccessible(true);
        name.set(mapper, "hrpi_personquery");
    }

    private static DynamicObject person(long id, String number, String name, DynamicObject org) {
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("hrpi_person");
        person.set("id", id);
        person.set("number", number);
        person.set("name", name);
        person.set("org", org);
        return person;
    }

    private static RowInfo row(String type, long id) {
        // A change row of the person table; the type string "insert", "update" or "delete" picks
        // the sync action.
        return new RowInfo("t_hrpi_person", type, "hrpi_person", id);
    }

    @Test
    void anInitialSyncFillsTheNewIndexAndEndInitMovesTheAliasOntoIt() throws Exception {
        // The documents go into _2, the index of scheme version 2, while the alias still reads _1.
        assertNull(mapper.preHandle(Arrays.asList(row("insert", 1L), row("insert", 2L))));
        Map<String, Object> doc = es.getDocument(ALIAS + "_2", "2");
        assertEquals("李四", doc.get("name"));
        assertEquals("HR", doc.get("bos_org.name"));
        assertEquals(1, es.count(ALIAS));
        // Person 3 has no org and is still indexed, giving three documents in _2.
        SaveServiceHelper.save(new DynamicObject[]{person(3L, "P003", "王五", null)});
        mapper.preHandle(Collections.singletonList(row("insert", 3L)));
        // An _ext alias on index _ext_1, which endInit must leave in place.
        es.moveAlias(ALIAS + "_ext", ALIAS + "_ext_1");

        DispatchServiceHelper.registerService("hrmp", "hrcs", "IHBSSEsReleaseStatusService", new Object() {
            public String esDataImproted(String queryEntity) {
                // An empty answer from the release service lets endInit carry on.
                return "";
            }
        });
        mapper.endInit("insert", "hrpi_person");
        assertEquals(Collections.singleton(ALIAS + "_2"), es.aliasIndexes(ALIAS));
        assertEquals("hrpi_personquery", DispatchServiceHelper.getCalls().get(0).params[0]);
        // the mapper's pool runs its tasks in turn on one thread: once this one has run, the deletion has too
        EsCommonMapper.executorService.submit(() -> { }).get();
        // Index _1 is gone, and _2, now behind the alias, holds persons 1, 2 and 3.
        assertEquals(Arrays.asList(ALIAS + "_2", ALIAS + "_ext_1"), es.indexNames());
        assertEquals(3, es.count(ALIAS));
    }

    @Test
    void changedAndDeletedRowsUpdateTheDocumentsOfTheSchemesVersionIndex() {
        mapper.preHandle(Collections.singletonList(row("insert", 1L)));
        assertEquals("P001", es.getDocument(ALIAS + "_2", "1").get("number"));
        // Updating persons 1 and 2 leaves two documents, one per id.
        mapper.preHandle(Arrays.asList(row("update", 1L), row("update", 2L)));
        assertEquals(2, es.count(ALIAS + "_2"));
        mapper.preHandle(Collections.singletonList(row("delete", 1L)));
        assertNull(es.getDocument(ALIAS + "_2", "1"));
        assertEquals(1, es.count(ALIAS + "_2"));
        // the joined org renamed: the documents that refer to it get its new name
        DynamicObject hr = BusinessDataServiceHelper.loadSingle(9L, "bos_org");
        hr.set("name", "HR Center");
        SaveServiceHelper.save(new DynamicObject[]{hr});
        // A change row on the org table, keyed by the org's id, refreshes the documents of the
        // persons in that org.
        mapper.preHandle(Collections.singletonList(new RowInfo("t_org_org", "update", "bos_org", 9L)));
        assertEquals("HR Center", es.getDocument(ALIAS + "_2", "2").get("bos_org.name"));
    }

    @Test
    void nothingIsSyncedWithoutRowsAQueryEntityOrForAMultiLanguageTable() throws Exception {
        // A row of the multi-language table t_hrpi_person_l, even as an update of person 1.
        mapper.preHandle(Collections.singletonList(new RowInfo("t_hrpi_person_l", "update", "hrpi_person", 1L)));
        assertNull(mapper.preHandle(Collections.emptyList()));
        EsCommonMapper unset = new EsCommonMapper();
        // Without multientityname, neither preHandle nor endInit writes to the index or calls a
        // service.
        unset.preHandle(Collections.singletonList(row("update", 1L)));
        unset.endInit("insert", "hrpi_person");
        assertEquals(1, es.count(ALIAS));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }

    @Test
    void endInitFailsWhenTheReleaseServiceFails() {
        DispatchServiceHelper.registerService("hrmp", "hrcs", "IHBSSEsReleaseStatusService", new Object() {
            public String esDataImproted(String queryEntity) {
                throw new IllegalStateException("down");
            }
        });
        KDException e = assertThrows(KDException.class, () -> mapper.endInit("insert", "hrpi_person"));
        // The RPC failure is wrapped in a KDException with this fixed message.
        assertEquals("HR扩展异常：invoke RPC service error!", e.getMessage());
    }
}
