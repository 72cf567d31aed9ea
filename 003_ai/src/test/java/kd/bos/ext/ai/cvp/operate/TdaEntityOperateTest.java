/*
 * Gives the cvp operation tests one shared assertion. It builds an ec_contract form view, then
 * saves the view's bill and a cvp_tda_plan for that entity, so that only the licence stands
 * between the operation and its work. It then invokes the operation and checks that it fails,
 * opens no form and leaves exactly one tip that mentions the licence.
 */
package kd.bos.ext.ai.cvp.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TdaEntityOperateTest {

    /** Runs the operation on a saved bill that has a difference-analysis plan: all it needs, but the licence. */
    static void assertStopsAtTheLicenceCheck(FormOperate operate) {
        // The view's own data entity is the bill that gets saved, so the operation works on a
        // persisted record bound to its view.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ec_contract");
        FormView view = new FormView(showParameter);
        DynamicObject bill = view.getModel().getDataEntity();
        bill.set("number", "HT-001");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cvp_tda_plan");
        plan.set("businessobject", "ec_contract");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        operate.setView(view);
        operate.setEntityId("ec_contract");

        assertFalse(operate.invoke().isSuccess());

        assertTrue(view.getShownForms().isEmpty());
        assertEquals(1, view.getNotifications("tip").size());
        assertTrue(view.getNotifications("tip").get(0).contains("许可"));
    }

    @Test
    void itStopsAtTheLicenceCheckAndOpensNothing() {
        assertStopsAtTheLicenceCheck(new TdaEntityOperate());
    }
}
