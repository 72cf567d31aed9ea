package kd.bos.ext.tmc.plugin;

import static kd.bos.ext.tmc.plugin.SuspectHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;

class SuspectConfirmPluginTest {

    private FormView view;
    private SuspectConfirmPlugin plugin;

    /** SuspectRepeatCtrlPlugin opens the confirmation for bill 11 of PAY; the page's data is created. */
    @BeforeEach
    void open() {
        SuspectHost.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcs_suspectconfirm");
        parameter.setCustomParam("billentity", PAY);
        parameter.setCustomParam("billid", new JSONArray(Collections.singletonList(11L)));
        parameter.setCustomParam("executeOperate", "submit");
        view = new FormView(parameter);
        plugin = new SuspectConfirmPlugin();
        plugin.setView(view);
        plugin.afterCreateNewData(new EventObject(view));
    }

    private BeforeDoOperationEventArgs operate(String key) {
        FormOperate operate = new FormOperate();
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", key);
        operate.initialize(meta);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(args);
        return args;
    }

    @Test
    void theBillAndItsSuspectsOfEachEntityAreListedAndItsConfirmationReturned() {
        List<String> lists = view.getShownForms().stream().map(f -> ((ListShowParameter) f).getBillFormId() + " "
            + f.getCustomParam("flexType") + " " + f.getCustomParam("suspectIds")).collect(Collectors.toList());
        assertEquals(Arrays.asList("cas_paybill currentdata null", "cas_paybill susdata [12]", "cas_recbill susdata [21]"), lists);
        assertEquals("11", view.getModel().getValue("selectdataid"));

        assertTrue(!operate("confirm").isCancel());
        DispatchServiceHelper.ServiceCall call = DispatchServiceHelper.getCalls().get(0);
        assertEquals("updateSuspectRepeatInfo", call.methodName);
        assertEquals(Arrays.asList(Collections.singletonList(801L), Collections.singletonMap(PAY, Collections.singleton(11L)), "1"),
            Arrays.asList(call.params));
        Map<String, Object> returned = SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
        assertEquals(Arrays.asList("confirm", "submit", Collections.emptyList()),
            Arrays.asList(returned.get("operate"), returned.get("executeOperate"), returned.get("notConfirmBilllIds")));
    }

    @Test
    void confirmingNothingIsRefusedAndClosingReturnsTheBillsUnconfirmed() {
        view.getModel().setValue("selectdataid", "");

        assertTrue(operate("confirm").isCancel());
        assertEquals(Collections.singletonList("请勾选当前业务数据后，再操作【确认付款】。"), view.getNotifications("tip"));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());

        plugin.beforeClosed(null);
        Map<String, Object> returned = SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
        assertEquals("[11]", returned.get("notConfirmBilllIds").toString());
    }
}
