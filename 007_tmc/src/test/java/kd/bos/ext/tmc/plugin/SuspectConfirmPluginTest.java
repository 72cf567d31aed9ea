package kd.bos.ext.tmc.plugin;

import static kd.bos.ext.tmc.plugin.SuspectHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;

class SuspectConfirmPluginTest {

    private FormView view;
    private SuspectConfirmPlugin plugin;

    @BeforeEach
    void open() {
        plugin = new SuspectConfirmPlugin();
        view = SuspectHost.openConfirmation(plugin);
    }

    private BeforeDoOperationEventArgs operate(String key) {
        FormOperate operate = new FormOperate();
        operate.initialize(Collections.singletonMap("key", key));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(args);
        return args;
    }

    @Test
    void theBillAndItsSuspectsOfEachEntityAreListedAndItsConfirmationReturned() {
        // One shown list per form: the bill itself, then its suspects grouped by entity, each as
        // "entity flexType suspectIds".
        List<String> lists = view.getShownForms().stream().map(f -> ((ListShowParameter) f).getBillFormId() + " "
            + f.getCustomParam("flexType") + " " + f.getCustomParam("suspectIds")).collect(Collectors.toList());
        // 13 is listed because record 802 of bill 13 names 11, while 12 and 21 come from record
        // 801. The current bill's list carries no suspect ids.
        assertEquals(Arrays.asList("cas_paybill currentdata null", "cas_paybill susdata [12, 13]", "cas_recbill susdata [21]"), lists);
        assertEquals("11", view.getModel().getValue("selectdataid"));

        assertTrue(!operate("confirm").isCancel());
        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals("updateSuspectRepeatInfo", call.methodName);
        // Only record 801, the one of bill 11, is updated, and 802 of bill 13 is not. The bill ids
        // are grouped by entity.
        assertEquals(Arrays.asList(Collections.singletonList(801L), Collections.singletonMap(PAY, Collections.singleton(11L)), "1"),
            Arrays.asList(call.params));
        Map<String, Object> returned = SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
        // After a confirm no bill is left unconfirmed, and "submit" is the executeOperate the
        // confirmation was opened with.
        assertEquals(Arrays.asList("confirm", "submit", Collections.emptyList()),
            Arrays.asList(returned.get("operate"), returned.get("executeOperate"), returned.get("notConfirmBilllIds")));
        // A second opening shows its lists under other page ids, so two confirmations don't share
        // a list page.
        assertNotEquals(view.getShownForms().get(1).getPageId(),
            SuspectHost.openConfirmation(new SuspectConfirmPlugin()).getShownForms().get(1).getPageId());
    }

    @Test
    void confirmingNothingIsRefusedAndClosingReturnsTheBillsUnconfirmed() {
        // An empty selection means nothing is chosen to confirm.
        view.getModel().setValue("selectdataid", "");

        // The refusal cancels the operation, shows a tip and dispatches nothing.
        assertTrue(operate("confirm").isCancel());
        assertEquals(Collections.singletonList("请勾选当前业务数据后，再操作【确认付款】。"), view.getNotifications("tip"));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());

        // Closing without a confirm returns bill 11 as not confirmed, so the caller can hold back
        // its operation.
        plugin.beforeClosed(null);
        Map<String, Object> returned = SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
        assertEquals("[11]", returned.get("notConfirmBilllIds").toString());
    }
}
