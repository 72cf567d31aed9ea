/*
 * Tests QueryEdit, the form field control that picks rows from a query object. Before each test,
 * the setup builds query object hrpi_personquery over entity hrpi_person with number and name
 * fields and registers a list form config for it. It saves three persons and binds a QueryEdit
 * named person, with display field name, to a hr_queryform view. The tests read the control calls
 * and forms the view records to check the type-ahead list, precise search, the more-list form with
 * its parameters, setting the field from a picked row, and the error for a query object without an
 * F7 list.
 */
package kd.bos.ext.hr.metadata.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QueryEditTest {

    private FormView view;

    private QueryEdit edit;

    @BeforeEach
    void openAFormWithAQueryField() {
        DataStore.clear();
        // Query object whose entity is hrpi_person; only the number and name fields are added, so
        // look-up rows carry id, number and name.
        QueryEntityType query = new QueryEntityType("hrpi_personquery");
        query.setEntityName("hrpi_person");
        for (String[] field : new String[][]{{"number", "工号"}, {"name", "姓名"}}) {
            DynamicProperty property = new DynamicProperty(field[0]);
            property.setDisplayName(new LocaleString(field[1]));
            query.addProperty(property);
        }
        EntityMetadataCache.registerDataEntityType(query);
        // Without this list config a look-up is expected to fail, as the last test shows with
        // hrpi_nolist.
        FormMetadataCache.registerListFormConfig("hrpi_personquery", new FormConfig(new LocaleString("人员")));
        // Numbers are not in id order (id 1 is P2, id 2 is P1), so the sort by number shows in the
        // look-up result.
        for (Object[] person : new Object[][]{{1L, "P2", "张三"}, {2L, "P1", "张三丰"}, {3L, "P3", "李四"}}) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("hrpi_person");
            obj.set("id", person[0]);
            obj.set("number", person[1]);
            obj.set("name", person[2]);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hr_queryform");
        view = new FormView(parameter);
        // The property is added both to the form's entity type and to the control, linking field
        // person to the query object.
        QueryProp property = new QueryProp("person", "hrpi_personquery");
        EntityMetadataCache.getDataEntityType("hr_queryform").addProperty(property);
        edit = new QueryEdit();
        edit.setKey("person");
        edit.setView(view);
        edit.setProperty(property);
        edit.setDisplayProp("name");
        view.addControl(edit);
    }

    @SuppressWarnings("unchecked")
    private List<String> lookUp(String text) {
        edit.getLookUpList(Arrays.asList("person", text));
        Object[] call = view.getControlMethodCalls().get(view.getControlMethodCalls().size() - 1);
        assertEquals("setLookUpListValue", call[1]);
        Map<String, Object> list = (Map<String, Object>) ((Object[]) call[2])[0];
        return ((List<Object>) list.get("data")).stream().map(row -> Arrays.toString((Object[]) row))
                .collect(Collectors.toList());
    }

    @Test
    void aTypedTextListsTheMatchingRowsByNumber() {
        // The trailing space still matches both names that contain the text, and 李四 is left out.
        // Rows come sorted by number, so P1 (id 2) precedes P2 (id 1).
        assertEquals(Arrays.asList("[2, P1, 张三丰]", "[1, P2, 张三]"), lookUp("张三 "));
    }

    @Test
    void aPreciseSearchListsOnlyTheRowsEqualToTheText() {
        edit.setPreciseSearch(true);
        // With precise search only the name equal to the text matches, so 张三丰 drops out.
        assertEquals(Arrays.asList("[1, P2, 张三]"), lookUp("张三"));
    }

    @Test
    void showMoreOpensTheListWithTheTextAndPickingARowSetsTheField() {
        // Opens the more-list form for the text, which is expected to be the first form the view
        // shows.
        edit.showMore("李");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("hrcs_querylistf7", list.getFormId());
        assertEquals("hrpi_personquery", list.getBillFormId());
        assertEquals("list", list.getCustomParam("listmodel"));
        assertEquals("name", list.getCustomParam("nameKey"));
        assertEquals("number", list.getCustomParam("numberKey"));
        // The search map's single value prints as "[李]", so the text is passed inside a
        // one-element collection.
        assertEquals("[李]", String.valueOf(((Map<?, ?>) list.getCustomParam("searchValueMap")).values().iterator().next()));

        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(3L));
        // Picking row id 3 through the close callback sets the field to that person. viewDetail
        // with rowKey -1 then opens a form captioned with the query number, a dash and the picked
        // name.
        edit.closedCallBack(new ClosedCallBackEvent(view, "person", picked));
        edit.viewDetail(Collections.singletonMap("rowKey", -1));
        assertEquals("hrpi_personquery-李四", view.getShownForms().get(1).getCaption());
    }

    @Test
    void aQueryObjectWithoutAnF7ListCannotBeSearched() {
        // The property is added to the form type and set on the control, so only the missing list
        // config causes the error.
        EntityMetadataCache.getDataEntityType("hr_queryform").addProperty(new QueryProp("other", "hrpi_nolist"));
        edit.setProperty(new QueryProp("other", "hrpi_nolist"));
        assertEquals("当前基础资料未设计F7列表！",
                assertThrows(KDBizException.class, () -> edit.getLookUpList(Arrays.asList("other", "x"))).getMessage());
    }
}
