/*
 * Checks InventoryQuery, an operation that opens the im_materialinvacc form for the single
 * selected entry row. It takes its query fields either from the operation's JSON parameter or,
 * when the im_invdbparam setting newInvqryCfg is "1", from a saved im_invqueryconf record. From
 * the model it builds a filter map of field ids, adds the expand filter from the inventory query
 * service, and hands back the service's expand update fields as the view's return data. Before
 * each test, a bill with two material rows and org 1 is built, with row 0 selected.
 */
package kd.bos.ext.scmc.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InventoryQueryTest {

    /** The inventory app's query service: the bill's warehouse narrows the inventory shown. */
    public static class InvqueryService {
        /**
         * Always narrows the query to warehouse 31, whatever the view and row are.
         */
        public QFilter getExpandFilter(IFormView view, String entryKey, Integer row, String operateKey) {
            return new QFilter("warehouse", "=", 31L);
        }

        /**
         * Asks for the lotnumber field to be copied back under the same name.
         */
        public List<Map<String, String>> getExpandUpdateFields(IFormView view, String entryKey, Integer row, String operateKey) {
            return Collections.singletonList(Collections.singletonMap("lotnumber", "lotnumber"));
        }
    }

    /**
     * Defines two query fields, each with qfilter true: material from the entry column
     * billentry.material and org from the bill head.
     */
    private static final String PARAMETER = "{\"settingparam\":{\"dealtype\":\"systemdeal\"},\"fielddata\":["
            + "{\"metadatakey\":\"material\",\"currentmetadatakey\":\"billentry.material\",\"currentmetadata\":\"物料\",\"qfilter\":true,\"row\":0},"
            + "{\"metadatakey\":\"org\",\"currentmetadatakey\":\"org\",\"currentmetadata\":\"库存组织\",\"qfilter\":true,\"row\":1}]}";

    /**
     * The view is shared by the operation and the assertions, which read its shown forms, return
     * data and notifications.
     */
    private FormView view;

    /**
     * The grid's selected rows decide which entry row the query uses.
     */
    private EntryGrid grid;

    @BeforeEach
    void openTheOrder() {
        // Clears stored records and recorded calls, so configurations saved in one test do not
        // reach the next.
        DataStore.clear();
        DispatchServiceHelper.reset();
        DispatchServiceHelper.registerService("scmc", "im", "InvqueryService", new InvqueryService());
        BillEntityType type = new BillEntityType("im_otheroutbill");
        type.setAppId("im");
        EntryType entry = new EntryType("billentry");
        entry.addProperty(new BasedataProp("material", "bd_material"));
        entry.addProperty(new TextProp("kitproducttype"));
        type.addProperty(new EntryProp("billentry", entry));
        // Registers the bill type so the view's model has the billentry entry with its material
        // and kitproducttype fields.
        EntityMetadataCache.registerDataEntityType(type);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("im_otheroutbill");
        view = new FormView(parameter);
        // The org is set as a bos_org object and then given id 1, because the filter takes the
        // object's id.
        view.getModel().setValue("org", BusinessDataServiceHelper.newDynamicObject("bos_org"));
        view.getModel().getDataEntity().getDynamicObject("org").set("id", 1L);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("billentry");
        for (long material : new long[]{201L, 202L}) {
            DynamicObject row = rows.addNew();
            row.set("material", BusinessDataServiceHelper.newDynamicObject("bd_material"));
            row.getDynamicObject("material").set("id", material);
        }
        grid = new EntryGrid("billentry");
        // Selecting row 0 makes material 201 the queried material.
        grid.selectRows(0);
        view.addControl(grid);
    }

    /**
     * Builds a fresh operation with key invquery; the saved configuration below names the same
     * key.
     */
    private InventoryQuery op(String parameter) {
        InventoryQuery op = new InventoryQuery();
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("key", "invquery");
        opMeta.put("parameter", Collections.singletonMap("parameter", parameter));
        op.initialize(opMeta);
        op.setView(view);
        op.setEntityId("im_otheroutbill");
        return op;
    }

    @Test
    void theInventoryOfTheSelectedRowsMaterialInItsOrgIsShown() {
        // Uses the JSON parameter, because no newInvqryCfg setting is saved.
        op(PARAMETER).invoke();

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("im_materialinvacc", shown.getFormId());
        // The shown form carries an InventoryQueryCallBack as its close callback.
        assertEquals(InventoryQueryCallBack.class.getName(), shown.getCloseCallBack().getClassName());
        JSONObject param = shown.getCustomParam("param");
        // Material 201 comes from the selected row 0, and org 1 comes from the head.
        assertEquals("{\"material\":201,\"org\":1}", param.getJSONObject("qfilterfield").toJSONString());
        // The service's expand filter is passed in serialized form under expandQFilter.
        assertEquals(new QFilter("warehouse", "=", 31L).toSerializedString(), param.get("expandQFilter"));
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals(Collections.singletonList(Collections.singletonMap("lotnumber", "lotnumber")),
                returned.get("expandUpdateFields"));
    }

    @Test
    void theNewConfigurationNeedsNoOperationParameter() {
        // Setting newInvqryCfg to "1" makes the operation read the saved configuration, so an
        // empty operation parameter is enough.
        DynamicObject newCfg = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
        newCfg.set("key", "newInvqryCfg");
        newCfg.set("value", "1");
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("im_invqueryconf");
        cfg.set("srcbillobj", "im_otheroutbill");
        cfg.set("operatekey", "invquery");
        cfg.set("enable", "1");
        cfg.set("srcbillentry", "billentry");
        cfg.set("dealtype", "systemdeal");
        // The configuration has only one field, the material column, so no org appears in the
        // filter below.
        DynamicObject field = cfg.getDynamicObjectCollection("entryentity").addNew();
        field.set("seq", 1);
        field.set("invacccol", "material");
        field.set("srcbillcol", "billentry.material");
        field.set("qfilter", true);
        field.set("returnorder", 95);
        SaveServiceHelper.save(new DynamicObject[]{newCfg, cfg});

        op("").invoke();

        JSONObject param = view.getShownForms().get(0).getCustomParam("param");
        assertEquals("{\"material\":201}", param.getJSONObject("qfilterfield").toJSONString());
    }

    @Test
    void whatTheQueryRefuses() {
        // Without a parameter or a new configuration, the query is refused.
        assertEquals("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
                assertThrows(KDBizException.class, () -> op("").invoke()).getMessage());
        // Selecting two rows is refused.
        grid.selectRows(0, 1);
        assertEquals("不支持批量库存查询，请不选择或者选择一行数据。",
                assertThrows(KDBizException.class, () -> op(PARAMETER).invoke()).getMessage());
        grid.selectRows(0);
        // A missing org is refused.
        view.getModel().setValue("org", null);
        assertEquals("库存组织不能为空,请先维护库存组织数据后再进行库存查询。",
                assertThrows(KDBizException.class, () -> op(PARAMETER).invoke()).getMessage());
        // The org is still null here, yet the operation ends with a tip and no exception, so the
        // kit parent check on the selected row comes before the org check.
        grid.selectRows(1);
        view.getModel().getEntryEntity("billentry").get(1).set("kitproducttype", "kitparent");
        op(PARAMETER).invoke();
        assertEquals("所选物料为套件父项，不允许库存查询。", view.getNotifications("tip").get(0));
        // A kit parent row opens no form.
        assertTrue(view.getShownForms().isEmpty());
    }
}
