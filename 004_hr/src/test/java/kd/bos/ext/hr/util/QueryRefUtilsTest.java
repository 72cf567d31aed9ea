/*
 * Checks how display-property strings of a query object are split on their connector into
 * comma-separated field numbers, and how joined fields are shown in the designer. A query on
 * hrpi_employee is registered once under the id qref1 and the number hrpi_employeequery. Its join
 * to bos_org goes through the foreign key adminorg, whose display name is set on the cached entity
 * type. Every test reads that shared registration, and the bracketed-join test also relies on the
 * adminorg property added here.
 */
package kd.bos.ext.hr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;

class QueryRefUtilsTest {

    @BeforeAll
    static void designTheQueryObject() {
        QueryEntity query = new QueryEntity();
        query.setEntityName("hrpi_employee");
        // Each pair is an alias and its display name; bos_org.name is the one field reached
        // through the join.
        for (String[] field : new String[][]{{"number", "工号"}, {"name", "姓名"}, {"bos_org.name", "组织.名称"},
                {"gender", "性别"}}) {
            QuerySelectField select = new QuerySelectField();
            select.setAlias(field[0]);
            select.setDisplayName(field[1]);
            query.getSelectFields().add(select);
        }
        JoinEntity org = new JoinEntity();
        org.setEntityName("bos_org");
        org.setFKProperty("adminorg");
        org.setDisplayName("组织");
        query.getJoinEntitys().add(org);
        // The adminorg property is added to the cached hrpi_employee type, so its display name
        // 行政组织 can be found when joined fields are renamed.
        DynamicProperty adminorg = new DynamicProperty("adminorg");
        adminorg.setDisplayName(new LocaleString("行政组织"));
        EntityMetadataCache.getDataEntityType("hrpi_employee").addProperty(adminorg);
        EntityMetadata meta = new EntityMetadata();
        meta.getItems().add(query);
        // Registered under both an id and a number, so the ById and ByNumber lookups below can
        // each find it.
        MetadataDao.registerMeta("qref1", "hrpi_employeequery", MetaCategory.Entity, meta);
    }

    @Test
    void theConnectorOfADisplayPropertyGivesWayToCommas() {
        // The number form is used here and the id form below; with brackets as the connector,
        // "name(number)" gives "name,number".
        assertEquals("name,number", QueryRefUtils.removeConnectorByNumber("name(number)", "hrpi_employeequery"));
        assertEquals("name,adminorg.name", QueryRefUtils.removeConnectorById("name - adminorg.name", "qref1"));
        assertEquals("number", QueryRefUtils.removeConnectorById("number", "qref1"));
        assertEquals("number,name,adminorg.name", QueryRefUtils.removeConnectorById("number - name - adminorg.name", "qref1"));
        // A doubled connector with no spaces still gives two fields, not an empty one between
        // them.
        assertEquals("name,number", QueryRefUtils.removeConnectorById("name--number", "qref1"));
        // getConnector returns the connector with its surrounding spaces, " - ", not a bare dash.
        assertEquals(" - ", QueryRefUtils.getConnector("name - number", "qref1"));
    }

    @Test
    void joinedFieldsAreShownUnderTheirForeignKey() {
        // The join alias bos_org.name is expected under the foreign key, as adminorg.name, and is
        // expected first in the list.
        assertEquals("adminorg.name", QueryEntityUtil.getDisplayFieldNames4Designer("qref1").get(0).getAlias());
        assertEquals("行政组织.名称", QueryEntityUtil.getDisplayFieldNames4Designer("qref1").get(0).getDisplayName());
        // Four select fields were registered, but the designer list is expected to hold three.
        assertEquals(3, QueryEntityUtil.getDisplayFieldNames4Designer("qref1").size());
    }

    @Test
    void aJoinWhoseNameHasBracketsIsShownUnderItsForeignKeyToo() {
        // A second query under qref2 whose join display name contains brackets; its expected
        // display prefix is still the foreign key's 行政组织, not 组织(行政).
        QueryEntity query = new QueryEntity();
        query.setEntityName("hrpi_employee");
        QuerySelectField select = new QuerySelectField();
        select.setAlias("bos_org.name");
        select.setDisplayName("组织(行政).名称");
        query.getSelectFields().add(select);
        JoinEntity org = new JoinEntity();
        org.setEntityName("bos_org");
        org.setFKProperty("adminorg");
        org.setDisplayName("组织(行政)");
        query.getJoinEntitys().add(org);
        EntityMetadata meta = new EntityMetadata();
        meta.getItems().add(query);
        MetadataDao.registerMeta("qref2", "hrpi_employeequery2", MetaCategory.Entity, meta);

        assertEquals("行政组织.名称", QueryEntityUtil.getDisplayFieldNames4Designer("qref2").get(0).getDisplayName());
    }
}
