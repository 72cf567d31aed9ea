/*
 * Tests the approval-page plug-in that holds a workflow task submission until the bill's suspected
 * repeats are confirmed. The approval view's page cache holds bizIdentifyKey set to
 * NEED_FCS_CONFIRM_FORM and the page id of bill 11's form. A beforeSubmit custom event is
 * cancelled while a floating confirmation for bill 11, with executeOperate set to workflow, is
 * shown. A confirm callback fires a closed-callback event that asks for the task to be submitted
 * and lets the next beforeSubmit pass. A close callback fires nothing and leaves the task held.
 */
package kd.bos.ext.tmc.plugin;

import static kd.bos.ext.tmc.plugin.SuspectHost.PAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

class SuspectRepeatWorkFlowCtrlPluginTest {

    private FormView approval;
    private SuspectRepeatWorkFlowCtrlPlugin plugin;

    /** The task center's approval page of the workflow task of bill 11 (its bill page open beside it). */
    @BeforeEach
    void openApproval() {
        SuspectHost.reset();
        FormShowParameter billParameter = new FormShowParameter();
        billParameter.setFormId(PAY);
        FormView bill = new FormView(billParameter);
        // The approval page can reach the bill only through this form's page id, which is stored
        // in the approval page's cache below.
        bill.getModel().setValue("id", 11L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_approvalpage");
        approval = new FormView(parameter);
        // This cache entry marks the approval page as one that needs the suspect confirmation.
        approval.getPageCache().put("bizIdentifyKey", "NEED_FCS_CONFIRM_FORM");
        approval.getPageCache().put("billPageId", bill.getPageId());
        plugin = new SuspectRepeatWorkFlowCtrlPlugin();
        plugin.setView(approval);
    }

    private BeforeSubmitCustomEventArgs submitTask() {
        // The event has the key approval, the name beforeSubmit and null event args.
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(approval, "approval", "beforeSubmit", null);
        plugin.customEvent(args);
        return args;
    }

    @Test
    void theApprovalWaitsForTheSuspectConfirmationThenSubmitsTheTask() {
        assertTrue(submitTask().isCancel());
        FormShowParameter confirm = approval.getShownForms().get(0);
        assertEquals("fcs_suspectconfirm_f7", confirm.getFormId());
        // Here billid is a list holding 11, unlike the set the operation plug-in passes.
        assertEquals(Collections.singletonList(11L), confirm.getCustomParam("billid"));
        assertEquals("workflow", confirm.getCustomParam("executeOperate"));

        // The action id is read back from the shown form, so the callback matches the one the
        // plug-in registered.
        plugin.closedCallBack(new ClosedCallBackEvent(approval, confirm.getCloseCallBack().getActionId(), "{\"operate\":\"confirm\"}"));
        List<CustomEventArgs> fired = approval.getService(FormViewPluginProxy.class).getFiredEvents();
        // The first fired event is the closed-callback event with doSubmitTask true.
        assertTrue(((BeforeSubmitCustomEventArgsClosedCallBack) fired.get(0)).isDoSubmitTask());
        // After the confirmation the same submit is no longer cancelled, so the plug-in must keep
        // the confirmed state between events.
        assertFalse(submitTask().isCancel());
    }

    @Test
    void closingTheConfirmationLeavesTheTaskWaiting() {
        submitTask();
        // The action id is written out literally and has to match the one the plug-in registers,
        // or the close would not be handled.
        plugin.closedCallBack(new ClosedCallBackEvent(approval, "SuspectRepeatWorkFlowCtrlPlugin_Callback", "{\"operate\":\"close\"}"));

        assertTrue(approval.getService(FormViewPluginProxy.class).getFiredEvents().isEmpty());
        assertTrue(submitTask().isCancel());
    }
}
