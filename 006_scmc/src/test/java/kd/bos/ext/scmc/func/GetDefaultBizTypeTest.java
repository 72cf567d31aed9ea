/*
 * Checks the GetDefaultBizType function. From a bill type id and a form id, it dispatches to the
 * common helper service, passing a parameter form that depends on the form id. A bill type of 0
 * answers null without dispatching. An unhandled form id or a missing third argument throws
 * KDBizException.
 */
package kd.bos.ext.scmc.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class GetDefaultBizTypeTest {

    /** The supply chain's common helper (mpscmm/msbd): the default business type set for a bill type. */
    public static class CommonHelperService {
        /**
         * Answers the biztype of the cached parameter form record whose billtype matches, or null
         * when there is none.
         */
        public DynamicObject getDefaultBizTypeObject(String formId, Long billType, String paramFormId) {
            return BusinessDataServiceHelper.loadSingleFromCache(paramFormId, "biztype",
                    new QFilter("billtype", "=", billType).toArray());
        }
    }

    @Test
    void itAnswersTheDefaultBusinessTypeOfTheBillTypeFromTheParameterFormOfTheBillsApp() {
        DataStore.clear();
        DispatchServiceHelper.reset();
        // Registers the helper under the cloud, app and service name the function dispatches to.
        DispatchServiceHelper.registerService("mpscmm", "msbd", "CommonHelperService", new CommonHelperService());
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("pm_billtypeparameter");
        param.set("billtype", 11L);
        SaveServiceHelper.save(new DynamicObject[]{param});
        // The function has no context, so getInstance receives null.
        BOSUDFunction function = new GetDefaultBizType().getInstance(null);

        // For pm_purorderbill the parameter form is pm_billtypeparameter, so the record saved
        // above with bill type 11 is found.
        assertEquals(param.getPkValue(), ((DynamicObject) function.call(11L, "pm_purorderbill", "")).getPkValue());
        // For sm_salorder the parameter form is sm_billtypeparam; nothing is saved there, so the
        // answer is null, and the second call's third argument shows that form.
        assertNull(function.call(11L, "sm_salorder", null));
        assertEquals("sm_billtypeparam", DispatchServiceHelper.getCalls().get(1).params[2]);
        // Bill type 0 answers null without dispatching, which is why only two calls are recorded.
        assertNull(function.call(0L, "pm_purorderbill", null));
        assertEquals(2, DispatchServiceHelper.getCalls().size());
        // The form im_otherbill is refused with a KDBizException.
        assertThrows(KDBizException.class, () -> function.call(11L, "im_otherbill", ""));
        // Two arguments are refused; the function needs three.
        assertThrows(KDBizException.class, () -> function.call(11L, "pm_purorderbill"));
    }
}
