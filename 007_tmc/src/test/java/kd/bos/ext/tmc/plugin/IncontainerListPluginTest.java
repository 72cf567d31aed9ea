package kd.bos.ext.tmc.plugin;

import static kd.bos.ext.tmc.plugin.SuspectHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class IncontainerListPluginTest {

    private FormView confirm;

    /** The suspect confirmation page opens (SuspectConfirmPlugin) and shows its lists in containers. */
    @BeforeEach
    void openConfirmation() {
        SuspectHost.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcs_suspectconfirm");
        parameter.setCustomParam("billentity", PAY);
        parameter.setCustomParam("billid", new JSONArray(Collections.singletonList(11L)));
        confirm = new FormView(parameter);
        SuspectConfirmPlugin confirmPlugin = new SuspectConfirmPlugin();
        confirmPlugin.setView(confirm);
        confirmPlugin.afterCreateNewData(new EventObject(confirm));
    }

    /** The host opens the list the confirmation page showed (of the flex type), with the plug-in it added. */
    private ListView openList(String flexType) {
        FormShowParameter shown = confirm.getShownForms().stream().filter(f -> flexType.equals(f.getCustomParam("flexType"))
            && PAY.equals(((kd.bos.list.ListShowParameter) f).getBillFormId())).findFirst().get();
        shown.setParentPageId(confirm.getPageId());
        ListView list = new ListView(shown);
        BillList billList = new BillList("billlistap");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(11L));
        billList.setSelectedRows(rows);
        list.addControl(billList);
        list.addControl(new CardEntry("cardentry"));
        IncontainerListPlugin plugin = new IncontainerListPlugin();
        plugin.setView(list);
        plugin.registerListener(new EventObject(list));
        plugin.afterCreateNewData(new EventObject(list));
        plugin.afterBindData(new EventObject(list));
        if ("currentdata".equals(flexType)) {
            plugin.listRowClick(new ListRowClickEvent(billList));
        }
        return list;
    }

    @Test
    void theSuspectsOfARuleShowAsACardThatFiltersTheList() {
        ListView list = openList("susdata");

        DynamicObject card = list.getModel().getEntryEntity("cardentry").get(0);
        assertEquals("疑似重复关键字段（防重规则：RULE1）|金额+收款人|12",
            card.getString("title") + "|" + card.getString("detail") + "|" + card.getString("suspectbillids"));
        CardEntry cardEntry = list.getControl("cardentry");
        assertEquals(0, cardEntry.getSelectedCard());
        assertEquals("updateControlMetadata", list.getActions().get(0)[0]);
        assertEquals(false, ((Map<?, ?>) ((java.util.List<?>) list.getActions().get(0)[1]).get(1)).get("selcheckbox"));

        cardEntry.rowClick(0);
        BillList billList = list.getControl("billlistap");
        assertEquals(new HashSet<>(Collections.singletonList(12L)), billList.getFilter().getValue());
        assertEquals(1, billList.getRefreshes());
    }

    @Test
    void theBillsSelectedInTheCurrentListGoBackToTheConfirmation() {
        confirm.getModel().setValue("selectdataid", null);
        ListView list = openList("currentdata");

        assertEquals("11", confirm.getModel().getValue("selectdataid"));
        assertEquals(Collections.singletonList(confirm), list.getFormActionsSent());
        assertEquals(false, list.isVisible("cardflex"));
    }
}
