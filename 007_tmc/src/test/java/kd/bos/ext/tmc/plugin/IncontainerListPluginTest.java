/*
 * Tests the plug-in of the lists shown inside the suspect confirmation page. Before each test the
 * confirmation opens with SuspectConfirmPlugin through SuspectHost. openList picks one shown list
 * by its flexType and PAY bill form, rebuilds it with a bill list (bill 11 selected) and a card
 * entry, and runs the plug-in's lifecycle on it. For susdata, the model must get one card per rule
 * and description, with the first card selected and the list check box turned off; clicking a card
 * filters the list to that card's suspect ids. For currentdata, a row click writes the selection
 * back to the confirmation's selectdataid.
 */
package kd.bos.ext.tmc.plugin;

import static kd.bos.ext.tmc.plugin.SuspectHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class IncontainerListPluginTest {

    /**
     * Rebuilt before each test; openList reads the forms this page showed and uses its page id as
     * the list's parent.
     */
    private FormView confirm;

    /** The suspect confirmation page opens (SuspectConfirmPlugin) and shows its lists in containers. */
    @BeforeEach
    void openConfirmation() {
        confirm = SuspectHost.openConfirmation(new SuspectConfirmPlugin());
    }

    /** The host opens the list the confirmation page showed (of the flex type), with the plug-in it added. */
    private ListView openList(String flexType) {
        // get() fails the test if the confirmation showed no PAY list of the requested flexType.
        FormShowParameter shown = confirm.getShownForms().stream().filter(f -> flexType.equals(f.getCustomParam("flexType"))
            && PAY.equals(((ListShowParameter) f).getBillFormId())).findFirst().get();
        // The currentdata test expects both the write-back and the form action to reach the
        // confirmation, which is made this list's parent here.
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
        // The lifecycle calls run in host order: register listeners, then create new data, then
        // bind data.
        plugin.registerListener(new EventObject(list));
        plugin.afterCreateNewData(new EventObject(list));
        plugin.afterBindData(new EventObject(list));
        // Only the current-data list gets a row click, the event that sends the selection back.
        if ("currentdata".equals(flexType)) {
            plugin.listRowClick(new ListRowClickEvent(billList));
        }
        return list;
    }

    @Test
    void theSuspectsOfEachRuleAndDescriptionShowAsACardThatFiltersTheList() {
        ListView list = openList("susdata");

        List<String> cards = list.getModel().getEntryEntity("cardentry").stream().map(card -> card.getString("title") + "|"
            + card.getString("detail") + "|" + card.getString("suspectbillids")).collect(Collectors.toList());
        String rule = "疑似重复关键字段（防重规则：RULE1）|";
        // Record 801 gives the description 金额+收款人 with suspect 12; REC bill 21 is not on this PAY
        // list's card. Record 802, in which bill 13 named 11, gives 日期 with 13. The cards are
        // compared as sets because their order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(rule + "金额+收款人|12", rule + "日期|13")), new HashSet<>(cards));
        CardEntry cardEntry = list.getControl("cardentry");
        assertEquals(0, cardEntry.getSelectedCard());
        assertEquals("updateControlMetadata", list.getActions().get(0)[0]);
        // The first action updates control metadata, and the map at index 1 of its arguments sets
        // selcheckbox to false.
        assertEquals(false, ((Map<?, ?>) ((List<?>) list.getActions().get(0)[1]).get(1)).get("selcheckbox"));

        // indexOf finds the card's row whatever order the cards came in.
        cardEntry.rowClick(cards.indexOf(rule + "日期|13"));
        BillList billList = list.getControl("billlistap");
        // The card's suspect ids become the filter value, and the list is refreshed once.
        assertEquals(Collections.singleton(13L), billList.getFilter().getValue());
        assertEquals(1, billList.getRefreshes());
    }

    @Test
    void theBillsSelectedInTheCurrentListGoBackToTheConfirmation() {
        // The value is cleared first, so the assertion below proves the plug-in wrote it.
        confirm.getModel().setValue("selectdataid", null);
        ListView list = openList("currentdata");

        assertEquals("11", confirm.getModel().getValue("selectdataid"));
        assertEquals(Collections.singletonList(confirm), list.getFormActionsSent());
        // The card flex is hidden on the current-data list.
        assertEquals(false, list.isVisible("cardflex"));
    }
}
